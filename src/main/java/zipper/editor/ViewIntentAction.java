/*
 * Hands the current file to another app as plain text: run takes the intent given through
 * setIntent, or a new ACTION_VIEW one, sets the file URI and type, and starts it.
 */
package zipper.editor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class ViewIntentAction extends Main.IntentAction {
	final Main outer;
	Intent intent=null;
	
	ViewIntentAction(Main main) {
	    main.super();
	    outer=main;
	}
	
	@Override
	public void setIntent(Intent intent) {
	    this.intent= intent;
	}
	
	@Override
	public void run() {
		if (intent ==null) {
		    intent= new Intent();
			intent.setAction(Intent.ACTION_VIEW);
		}
		intent.setDataAndType(Uri.fromFile(new File(outer.settings.filePath)), "text/plain");
		try {
			outer.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, nothing happens.
			;
		}
		// The intent is cleared after each run, so a later run without setIntent falls back to a
		// fresh ACTION_VIEW intent.
		intent=null;
	}
}
