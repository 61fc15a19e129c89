/*
 * Receives the charset chosen for a history entry and, when exactly one string comes back,
 * replaces the activity's document view and opens the stored path with that charset.
 */
package zipper.editor;

import joa.zipper.editor.callback.ResultCallback;

class HistoryOpenCallback implements ResultCallback<String[]> {
		final HistoryPicker picker;
        final CharSequence path;
        HistoryOpenCallback( final HistoryPicker picker,  CharSequence  path ) {
            this.picker=picker;
            this.path = path;
        }
		@Override
		public void onResult(String[] result) {
			// A null result or any other length is ignored, and the current document stays open.
			if (result != null && result.length == 1) {
					String charset = result[0];
					picker.outer.documentView = new DocumentView(picker.outer, picker.outer, -1);
					picker.outer.documentView.open(path.toString(), charset);
				}
		}
	}
