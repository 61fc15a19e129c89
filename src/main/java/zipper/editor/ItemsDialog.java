/*
 * Contract for showing a titled choice list whose clicks reach one listener.
 */
package zipper.editor;

import android.content.DialogInterface;

/**
 * Items Dialog Layer Interface
 */
public interface ItemsDialog {
    public void showItemsDialog(String title, CharSequence[] items, DialogInterface.OnClickListener listener);
}
