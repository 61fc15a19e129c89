/*
 * Checks the tutorial activity end to end. It presets the two charset spinners from the stored
 * preferences, and Next moves its flipper from the first page to the second. On the second page
 * Complete writes the chosen charsets and the launched flag, both to the preferences and to the
 * in-memory settings, then finishes with RESULT_OK. Back on the second page finishes with
 * RESULT_CANCELED and writes nothing.
 */
package joa.zipper.editor.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zipper.editor.R;
import zipper.editor.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class TutorialActTest {
    /**
     * Default shared preferences of the Robolectric application, the same store the activity's
     * presets come from and its Complete writes to; Robolectric resets it between tests.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void nextShowsTheCharsetsAndCompleteStoresThem() {
        // commit is synchronous, so both values are stored before the activity is built and can
        // preset the spinners during setup.
        prefs().edit().putString("CHARSET_OPEN", "EUC-KR").putString("CHARSET_SAVE", "shift_jis").commit();
        TutorialAct act = Robolectric.buildActivity(TutorialAct.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) act.findViewById(R.id.flipper);
        Spinner open = (Spinner) act.findViewById(R.id.charsetOpenSpinner);
        Spinner save = (Spinner) act.findViewById(R.id.charsetSaveSpinner);
        Button next = (Button) act.findViewById(R.id.nextBtn);
        assertEquals(0, flipper.getDisplayedChild());
        // Preset from the stored values, matched without regard to case.
        assertEquals("EUC-KR (Korean)", open.getSelectedItem());
        assertEquals("Shift_JIS (Japanese)", save.getSelectedItem());

        // The first click only turns the page and relabels the button as Complete; nothing is
        // stored yet.
        next.performClick();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Complete", next.getText().toString());
        assertTrue(((android.widget.TextView) act.findViewById(R.id.exampleCharsetTv)).getText().length() > 0);

        // Row 0 stands for different values in the two spinners: the open spinner stores "" and
        // the save spinner stores "UTF-8", as the assertions below show.
        open.setSelection(0);
        save.setSelection(0);
        next.performClick();
        assertEquals("", prefs().getString("CHARSET_OPEN", null));
        assertEquals("UTF-8", prefs().getString("CHARSET_SAVE", null));
        assertTrue(prefs().getBoolean("LAUNCHED_TUTORIAL", false));
        // Complete also updates the settings object returned by SettingsActivity.getSettings(),
        // not only the preferences.
        assertEquals("", SettingsActivity.getSettings().charsetOpen);
        assertEquals("UTF-8", SettingsActivity.getSettings().charsetSave);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
    }

    @Test
    public void backStoresNothing() {
        TutorialAct act = Robolectric.buildActivity(TutorialAct.class).setup().get();
        act.findViewById(R.id.nextBtn).performClick();
        // Back after Next leaves nothing in the preferences, not even the launched flag, because
        // this test writes nothing before the activity starts.
        act.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }
}
