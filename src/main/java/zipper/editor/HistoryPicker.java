/*
 * Shows recently used files and opens the one picked. run fills a list dialog from the activity's
 * history files and keeps them in files. onClick opens files[which] with the session encoding, and
 * HistoryOpenCallback receives the path. Item taps in the dialog go through HistoryPickListener to
 * outer.pickListener.
 */
package zipper.editor;

import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;

import joa.zipper.editor.control.SkinSelectListDialog;
import joa.zipper.editor.model.NamePair;

class HistoryPicker extends Main.MenuAction {
    final Main outer;
	File[] files=null;
	HistoryPicker(Main context) {
		context.super();
		outer=context;
	}
	@Override
	public void onClick(final DialogInterface dialog , final int which) {
		// which must index the files array from the last run; files stays null until run finds
		// history.
		final CharSequence path=files[which].getPath();
		outer.openFile(outer.session.encoding, path.toString(), new HistoryOpenCallback( this ,  path));
	}
	@Override
	public void run() {		
		// When getHistoryFiles returns null, no dialog is shown.
		if ((files = outer.getHistoryFiles()) != null) {
				ArrayList<NamePair> list = new ArrayList<NamePair>();
				int s = files.length;
				for (int i = 0; i < s; i++) {
					NamePair np = new NamePair();
					np.name = files[i].getName();
					// The list shows only the file name, while value keeps the full path.
					np.value = files[i].getPath();
					list.add(np);
				}
				SkinSelectListDialog dlg = new SkinSelectListDialog(outer);
				dlg.setTitleText(outer.getString(R.string.history));
				dlg.setCancelFlag(true);
				dlg.setItems(list, new HistoryPickListener( this ));
				dlg.setLeftButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int e) {
							d.dismiss();
						}
					});
				dlg.show();
			}
	}
}
