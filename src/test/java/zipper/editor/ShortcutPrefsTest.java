/*
 * Checks that ShortcutPrefs writes its default key-to-command assignments into the default
 * preferences without overwriting a value already stored there. It also checks that calling the
 * initializer twice still leaves 37 assignments.
 */
package zipper.editor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ShortcutPrefsTest {
    @Test
    public void defaultsAreWrittenOnceAndStoredValuesKept() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Keys are SHORTCUT_ASSIGN followed by the key code. S is preset to "13" as a string and
        // must load back as Integer 13, while A and DEL keep their defaults of 1 and 18.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SHORTCUT_ASSIGN" + KeyEvent.KEYCODE_S, "13").commit();
        ShortcutPrefs.initDefaultShortcuts(ctx);
        ShortcutPrefs.initDefaultShortcuts(ctx);
        HashMap<Integer, Integer> map = ShortcutPrefs.loadShortcutAssignments(ctx);
        assertEquals(37, map.size());
        assertEquals(Integer.valueOf(13), map.get(KeyEvent.KEYCODE_S));
        assertEquals(Integer.valueOf(1), map.get(KeyEvent.KEYCODE_A));
        assertEquals(Integer.valueOf(18), map.get(KeyEvent.KEYCODE_DEL));
    }
}
