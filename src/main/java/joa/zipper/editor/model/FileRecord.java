/*
 * Plain mutable holder of one file entry's fields, with no behavior.
 */
package joa.zipper.editor.model;

public class FileRecord {
    public String hotKey;
    public String fileName;
    public boolean hasBackup;
    public boolean favorite;
    public int type;

}
