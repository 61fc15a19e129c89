/*
 * Called by ColorModel on each registered listener after a change.
 */
package joa.zipper.editor.control.alphavalue;

public interface ColorListener {
	void onColorChanged(ColorModel colorModel);
}
