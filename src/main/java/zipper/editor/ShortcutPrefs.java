/*
 * Keeps the mapping from letter, digit and Delete key codes to numeric assignments in the default
 * shared preferences. Each key has one string entry, named SHORTCUT_ASSIGN plus the key code.
 * initDefaultShortcuts writes the table's default assignment for each key that has no entry yet.
 * loadShortcutAssignments reads all entries back into a map keyed by key code. Calling init first
 * makes loads return the table defaults instead of 0 for keys never set.
 */
package zipper.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.HashMap;

public class ShortcutPrefs {

	// key code, label and default assignment of each shortcut key
	private static final ShortcutKey[] SHORTCUTS = new ShortcutKey[] {				
		new ShortcutKey(KeyEvent.KEYCODE_A, "A", 1),
    	new ShortcutKey(KeyEvent.KEYCODE_B, "B", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_C, "C", 3),
    	new ShortcutKey(KeyEvent.KEYCODE_D, "D", 6),
    	new ShortcutKey(KeyEvent.KEYCODE_E, "E", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_F, "F", 12),
    	new ShortcutKey(KeyEvent.KEYCODE_G, "G", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_H, "H", 10),
    	new ShortcutKey(KeyEvent.KEYCODE_I, "I", 9),
    	new ShortcutKey(KeyEvent.KEYCODE_J, "J", 17),    	
    	new ShortcutKey(KeyEvent.KEYCODE_K, "K", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_L, "L", 11),
    	new ShortcutKey(KeyEvent.KEYCODE_M, "M", 8),
    	new ShortcutKey(KeyEvent.KEYCODE_N, "N", 14),
    	new ShortcutKey(KeyEvent.KEYCODE_O, "O", 13),
    	new ShortcutKey(KeyEvent.KEYCODE_P, "P", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_Q, "Q", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_R, "R", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_S, "S", 7),
    	new ShortcutKey(KeyEvent.KEYCODE_T, "T", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_U, "U", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_V, "V", 5),
    	new ShortcutKey(KeyEvent.KEYCODE_W, "W", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_X, "X", 4),
    	new ShortcutKey(KeyEvent.KEYCODE_Y, "Y", 15),
    	new ShortcutKey(KeyEvent.KEYCODE_Z, "Z", 2),
    	
    	new ShortcutKey(KeyEvent.KEYCODE_1, "1", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_2, "2", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_3, "3", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_4, "4", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_5, "5", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_6, "6", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_7, "7", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_8, "8", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_9, "9", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_0, "0", 0),
    	new ShortcutKey(KeyEvent.KEYCODE_DEL, "Del", 18)
	};
	
	/**
	 * Returns one entry for each table key, e.g. KEYCODE_A (29) is read from SHORTCUT_ASSIGN29; an
	 * absent entry yields 0.
	 */
	public static HashMap<Integer, Integer> loadShortcutAssignments(Context ctx) {
		HashMap<Integer, Integer> assignments = new HashMap<Integer, Integer> ();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		for(ShortcutKey shortcut:SHORTCUTS) {
			// Values are stored as strings and parsed here, so a stored non-numeric string throws
			// NumberFormatException.
			int assignValue = Integer.parseInt(pref.getString("SHORTCUT_ASSIGN" + shortcut.keyCode, "0"));
			assignments.put(shortcut.keyCode, assignValue);
		}
		return assignments;
	}
	
	public static void initDefaultShortcuts(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = pref.edit();
		for(ShortcutKey shortcut:SHORTCUTS) {
			String key = "SHORTCUT_ASSIGN" + shortcut.keyCode;
			// Existing entries are left alone, so chosen assignments survive repeated calls;
			// apply() writes the changes asynchronously.
			if (!pref.contains(key))
				editor.putString(key, Integer.toString(shortcut.defaultAssignment));
		}
		editor.apply();
	}
	
	/**
	 * keyCode also forms the preference name, and defaultAssignment is what init writes for a key
	 * with no entry.
	 */
	static class ShortcutKey {
		
		int keyCode;
		int defaultAssignment;
		
		public ShortcutKey(int keyCode, String name, int defaultAssignment) {
			super();
			this.keyCode = keyCode;
			this.defaultAssignment = defaultAssignment;
		}
	}
	
}
