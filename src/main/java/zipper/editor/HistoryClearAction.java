/*
 * Clears the file history after the user confirms: run shows an OK/Cancel dialog with this action
 * as the confirm listener, and onClick removes every entry from the private "history" preferences.
 */
package zipper.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import joa.zipper.editor.util.Logger;

class HistoryClearAction extends Main.MenuAction {
    final Main outer;
	HistoryClearAction( final Main act) {
	    act.super();
	    outer=act;
	}
	@Override
	public void onClick(DialogInterface d, int which) {
		// Any failure while clearing is logged instead of thrown, so the dialog callback does not
		// crash the activity.
		try {
			SharedPreferences share = outer.getSharedPreferences("history", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = share.edit();
			edit.clear();
			// apply updates the in-memory preferences at once and writes them to disk in the
			// background.
			edit.apply();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
	@Override
	public void run() {
		outer.showConfirmDialog(outer.getString(R.string.menu_file_history_clear), outer.getString(R.string.msg_clear_history), outer.getString(R.string.ok), outer.getString(R.string.cancel), this, null);
	}
}
