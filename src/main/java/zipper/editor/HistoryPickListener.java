/*
 * Dismisses the history dialog, then forwards the tap to the activity's pickListener with the same
 * dialog and item index.
 */
package zipper.editor;

import android.content.DialogInterface;

class HistoryPickListener implements DialogInterface.OnClickListener {
		final HistoryPicker picker;
		HistoryPickListener( final HistoryPicker picker ) {
			this.picker=picker;
		}
		@Override
		public void onClick(DialogInterface dialog , final int which) {
			dialog.dismiss();
			picker.outer.pickListener.onClick(dialog, which);
		}
	}
