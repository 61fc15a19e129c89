package zipper.editor;

import android.content.DialogInterface;

import joa.zipper.editor.control.SkinSelectListDialog;

class HistoryPickListener implements DialogInterface.OnClickListener {
		final HistoryPicker picker;
		HistoryPickListener( final HistoryPicker picker ) {
			this.picker=picker;
		}
		@Override
		public void onClick(DialogInterface dialog , final int which) {
			SkinSelectListDialog dlg = (SkinSelectListDialog) dialog;
			// Closes the list first, then passes the same row index on to the outer pick listener.
			dlg.dismiss();
			picker.outer.pickListener.onClick(dialog, which);
		}
	}
