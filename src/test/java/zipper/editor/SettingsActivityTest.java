/*
 * Drives SettingsActivity through its preference list under Robolectric. Rows are clicked by key,
 * the dialogs they open are edited through their widgets, and the default shared preferences are
 * read to see what was stored. Later tests check that stored values reach the ShortcutPreferences
 * singleton, getSettings and applyEditorSettings on a TextView. Each test builds its own activity.
 */
package zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import joa.zipper.editor.model.ShortcutPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Expected keys in list order. listsItsPreferences compares the adapter row by row against
     * this array, so both the count and the order matter.
     */
    private static final String[] KEYS = {"CHARSET_OPEN", "CHARSET_SAVE", "BACKUP", "USE_SHORT_CUT",
            "FONT_PATH", "TEXT_SIZE", "TEXT_COLOR", "BACKGROUND_COLOR"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Clicks the row of the preference with this key, as a tap on the list does. */
    private Dialog click(SettingsActivity act, String key) {
        ListView list = act.getListView();
        ListAdapter adapter = list.getAdapter();
        // Every row whose key matches is clicked, with the row index used as both position and id.
        // A key that is not found clicks nothing, and the latest earlier dialog, or null, is
        // returned.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling lets the click's dialog show and any listener run before the latest dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void touch(View v, int action) {
        // A single-pointer event at the view's centre with zero times and zero meta state. Callers
        // send DOWN and then UP to make one tap.
        MotionEvent e = MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void type(Dialog d, int id, String text) {
        EditText field = (EditText) d.findViewById(id);
        // The field takes focus before its text is replaced, as it would when a user types into
        // it.
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void listsItsPreferences() {
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter adapter = act.getListView().getAdapter();
        assertEquals(KEYS.length, adapter.getCount());
        for (int i = 0; i < KEYS.length; i++)
            assertEquals(KEYS[i], ((Preference) adapter.getItem(i)).getKey());
        // Row 0, CHARSET_OPEN, shows Auto detect. Row 5, TEXT_SIZE, shows "16 / 48", where 16 is
        // also the value the size dialog's seek bar starts at.
        assertEquals("Auto detect", ((Preference) adapter.getItem(0)).getSummary().toString());
        assertEquals("16 / 48", ((Preference) adapter.getItem(5)).getSummary().toString());
    }

    @Test
    public void shortcutSwitchReachesTheEditor() {
        // Main is set up before the settings screen and before ShortcutPreferences.instance is
        // read. The switch is clicked twice so the singleton is seen to follow each toggle.
        Robolectric.buildActivity(Main.class).setup();
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        boolean before = ShortcutPreferences.instance.getUseShortcut();
        click(act, "USE_SHORT_CUT");
        assertEquals(!before, ShortcutPreferences.instance.getUseShortcut());
        // The default argument is the old value, so a missing stored key would read as unchanged
        // and fail the assertion.
        assertEquals(!before, prefs().getBoolean("USE_SHORT_CUT", before));
        click(act, "USE_SHORT_CUT");
        assertEquals(before, ShortcutPreferences.instance.getUseShortcut());
    }

    @Test
    public void seekBarPreferenceKeepsItsMinimumAndPersistsText() {
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) click(act, "TEXT_SIZE");
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
        assertEquals(16, bar.getProgress());
        // Progress 3 reads back as 8, so the preference raises values below its minimum to 8. OK
        // then stores the number as the string "8", not an int.
        bar.setProgress(3);
        assertEquals(8, bar.getProgress());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8", prefs().getString("TEXT_SIZE", null));
    }

    @Test
    public void colourPickerTakesAValueTypedOverOrBeforeAFieldsText() {
        SettingsActivity act = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Dialog picker = click(act, "BACKGROUND_COLOR");
        EditText red = (EditText) picker.findViewById(R.id.rvalue);
        red.requestFocus();
        // Replacing the first three characters with 28 and then inserting 1 in front gives 128.
        // This covers both an edit over existing text and one placed before it, and needs the
        // field to start with at least three characters. Green and blue are left as they are and
        // expected to read 255.
        red.getText().replace(0, 3, "28");
        red.getText().insert(0, "1");
        View circle = picker.findViewById(R.id.colorcircle);
        // DOWN then UP at the circle's centre accepts the typed colour, which is saved as an int
        // under BACKGROUND_COLOR.
        touch(circle, MotionEvent.ACTION_DOWN);
        touch(circle, MotionEvent.ACTION_UP);
        assertEquals(Color.rgb(128, 255, 255), prefs().getInt("BACKGROUND_COLOR", 0));
    }

    @Test
    public void storedSizeColourAndFontReachTheEditor() throws Exception {
        // The font path is stored before the activity starts, so the screen begins with it already
        // set. Only the file name is checked later, through the typeface shadow's family name.
        File font = tmp.newFile("Mono.ttf");
        prefs().edit().putString("FONT_PATH", font.getPath()).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity act = controller.get();

        // Progress 20 is above the minimum, so it is kept as set and stored when OK is clicked.
        AlertDialog sizeDialog = (AlertDialog) click(act, "TEXT_SIZE");
        ((SeekBar) sizeDialog.findViewById(R.id.seekBar)).setProgress(20);
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // ColorPickerDialog2 hands back the colour typed into its RGB fields once the circle's
        // centre is tapped.
        Dialog picker = click(act, "TEXT_COLOR");
        type(picker, R.id.rvalue, "18");
        type(picker, R.id.gvalue, "52");
        type(picker, R.id.bvalue, "86");
        View circle = picker.findViewById(R.id.colorcircle);
        touch(circle, MotionEvent.ACTION_DOWN);
        touch(circle, MotionEvent.ACTION_UP);
        assertFalse(picker.isShowing());
        assertEquals(Color.rgb(18, 52, 86), prefs().getInt("TEXT_COLOR", 0));

        // The activity is paused before getSettings is read, and by then it must report size 20
        // and the stored font path.
        controller.pause();
        Settings settings = SettingsActivity.getSettings();
        assertEquals(20, settings.textSize);
        assertEquals(font.getPath(), settings.fontPath);

        // A fresh TextView receives the settings. The size is in sp, so 20 is multiplied by
        // scaledDensity. Only TEXT_COLOR was changed, so the background is expected to be white,
        // and the typeface family comes from the font file's name.
        TextView editor = new TextView(act);
        SettingsActivity.applyEditorSettings(editor);
        assertEquals(20 * act.getResources().getDisplayMetrics().scaledDensity, editor.getTextSize(), 0.01f);
        assertEquals(Color.rgb(18, 52, 86), editor.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) editor.getBackground()).getColor());
        ShadowLegacyTypeface typeface = (ShadowLegacyTypeface) Shadow.extract(editor.getTypeface());
        assertEquals("Mono.ttf", typeface.getFontDescription().getFamilyName());
    }
}
