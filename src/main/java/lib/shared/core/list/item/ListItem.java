package lib.shared.core.list.item;

import android.graphics.drawable.Drawable;

public class ListItem {
    public Drawable icon;
    /**
     * The first line is shown as the title, the rest as the content.
     */
    public String text;
    public Integer value;
}
