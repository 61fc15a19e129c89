/*
 * Gson model whose JSON key mToolbarData maps to the toolbar item list.
 */
package joa.zipper.editor.model;

import com.google.gson.annotations.SerializedName;

import java.util.Vector;

public class ToolbarConfig {
    @SerializedName("mToolbarData")
    public Vector<ToolbarItem> toolbarItems;
}
