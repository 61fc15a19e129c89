/*
 * Lets the user choose the line break style: run lists the options with the current one marked,
 * and onClick stores the chosen index in settings.
 */
package zipper.editor;

import android.content.DialogInterface;

class LineBreakMenu extends Main.MenuAction {
    final Main outer;
	String[] lineBreakItems;
	LineBreakMenu(Main main) {
	    main.super();
	    outer=main;
	}
	@Override
	public void onClick(DialogInterface d, int which) {
		// The index itself is stored, so the order of the LineBreak array defines what each
		// setting value means.
		outer.settings.lineBreak = which;
	}
		
	@Override
	public void run() {
		lineBreakItems = outer.getResources().getStringArray(R.array.LineBreak);
		int index = outer.settings.lineBreak;
		// mark the current line break with a leading asterisk
		lineBreakItems[index] = "*" + lineBreakItems[index];
		outer.showChoiceDialog(outer.getString(R.string.linebreak), lineBreakItems, this);
	}
}
