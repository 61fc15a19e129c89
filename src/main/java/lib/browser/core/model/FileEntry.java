package lib.browser.core.model;

import java.io.File;

/**
 * A row of the file browsers. The details (info, sizeText, typeCode) are filled by
 * FileInfoLoader.load the first time the row is drawn, which sets loaded.
 */
public class FileEntry {
    public File file;
    public String name;
    /**
     * 1 file, 2 folder.
     */
    public int kind;
    /**
     * FileInfoLoader's type code; the high nibble is the group (16 image, 48 audio, ...).
     */
    public int typeCode;
    public boolean loaded;
    public String info = "";
    public String sizeText = "";

    public FileEntry(File file) {
        this.file = file;
        this.name = file.getName();
    }

    public FileEntry(File file, int kind, int typeCode, boolean loaded, String name) {
        this.file = file;
        this.kind = kind;
        this.typeCode = typeCode;
        this.loaded = loaded;
        this.name = name;
    }
}
