/*
 * Mutable pair of a name string and a value string.
 */
package joa.zipper.editor.model;

public class NamePair {
    public String name;
    public String value;
}
