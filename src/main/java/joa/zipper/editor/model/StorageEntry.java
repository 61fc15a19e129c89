/*
 * Describes one storage location or folder shown to the user: its kind, display name, path, icon
 * resource id and an optional File.
 */
package joa.zipper.editor.model;

import java.io.File;

public class StorageEntry {
    public enum StorageType {
        INNER_STORAGE, EXTERNAL_STORAGE, OTG_STORAGE, SYSTEM_ROOT, START_FOLDER, NORMAL_FOLDER

    }

    public StorageType type;
    public String name;
    public String path;
    public int iconResId;
    public File file;

    /**
     * Leaves file null; the five-argument form sets it.
     */
    public StorageEntry(StorageType type, String name, String path, int iconResId) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.iconResId = iconResId;
    }

    public StorageEntry(StorageType type, String name, String path, int iconResId, File file) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.iconResId = iconResId;
        this.file = file;
    }

}
