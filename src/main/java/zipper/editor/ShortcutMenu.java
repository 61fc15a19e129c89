/*
 * Creates a home screen shortcut to the current file. run shows a list of shortcut choices.
 * onClick builds a plain-text view intent for the file and broadcasts the launcher
 * install-shortcut action with the file name and app icon.
 */
package zipper.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class ShortcutMenu extends Main.MenuAction {
    final Main outer;
    ShortcutMenu( final Main main) {
        main.super();
        outer = main;
    }
	String[] shortcutItems;
	@Override
	public void onClick(DialogInterface d, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(new File(outer.settings.filePath));
		intent.setDataAndType(uri, "text/plain");
		// Choice 1 pins the intent to this app's own package, so the shortcut opens the file here.
		// Other choices leave the target app for the system to resolve when the shortcut is
		// tapped.
		if (which == 1) {
			intent.setPackage(outer.getApplicationInfo().packageName);
		}
		String fileName = new File(outer.settings.filePath).getName();
		Intent shortcutIntent = new Intent();
		// The wrapped view intent is what the launcher fires on a tap, and the name and icon
		// extras label the shortcut.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fileName);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(outer, R.drawable.icon));
		shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		outer.sendBroadcast(shortcutIntent);
	}
	
	@Override
	public void run() {
		shortcutItems = outer.getResources().getStringArray(R.array.CreateShortcut);
		AlertDialog.Builder builder = new AlertDialog.Builder(outer);
		builder.setTitle(R.string.menu_file_shortcut).setItems(shortcutItems, this).show();
	}
}
