/*
 * Lets the user pick the editor's character set: run loads parallel value and caption arrays,
 * shows a choice dialog with the current charset marked, and onClick stores the chosen value in
 * the shared settings.
 */
package zipper.editor;

import android.content.DialogInterface;

class CharsetMenu extends Main.MenuAction {
    final Main outer;
	String[] charsetValues;
	String[] charsetCaptions;
	
	CharsetMenu( final Main main) {
	    main.super();
	    outer=main;
	}
	
	@Override
	public void onClick(DialogInterface d, int which) {
		// Relies on run having filled charsetValues first. Asterisks are removed before storing,
		// so an entry such as "UTF-8*" is saved as "UTF-8".
		outer.settings.charset = charsetValues[which].replace("*", "");
	}
	@Override
	public void run() {
		charsetValues = outer.getResources().getStringArray(R.array.CharcterSet);
		charsetCaptions = outer.getResources().getStringArray(R.array.CharcterSet_caption);
		CharSequence selectable[] = CharsetCaptions.markCurrent( outer , charsetCaptions, outer.settings.charset);
		outer.showChoiceDialog(outer.getString(R.string.charset), selectable, this);
	}

}
