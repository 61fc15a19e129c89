/*
 * Toolbar button model that Gson reads and writes under its serialized names, while transient
 * fields are set in code only. It also acts as a Comparator that orders items by order.
 */
package joa.zipper.editor.model;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class ToolbarItem implements Comparator<ToolbarItem> {
    /**
     * Transient, so Gson skips it and it is false after loading.
     */
    public transient boolean enabled;

    @SerializedName("id")
    public int order;
    public transient int iconResId;
    public transient int labelResId;

    @SerializedName("keyStr")
    public String key;
    @SerializedName("name")
    public String title;
    public transient boolean selected;
    @SerializedName("mIsChecked")
    public boolean checked;

    public ToolbarItem() {
    }

    public ToolbarItem(boolean enabled, int id, int iconResId, int labelResId, String key, String title) {
        this.enabled = enabled;
        this.order = id;
        this.iconResId = iconResId;
        this.labelResId = labelResId;
        this.key = key;
        this.title = title;
        this.selected = false;
        // New items start checked.
        this.checked = true;
    }

    /**
     * Sorts ascending by order: orders 3 and 1 come out as 1, then 3, and equal orders compare as
     * 0.
     */
    @Override
    public int compare(ToolbarItem o1, ToolbarItem o2) {
        if (o1.order > o2.order) {
            return 1;
        } else if (o1.order < o2.order) {
            return -1;
        } else {
            return 0;
        }
    }

}
