/*
 * Builds the editor's preference screen in code over the default shared preferences and keeps one
 * process-wide Settings object that the rest of the app reads. onCreate first loads the stored
 * values into that object, so each preference's default matches what the editor already uses. The
 * list and check-box preferences persist themselves; the font and colour entries are plain
 * preferences whose dialogs write their keys directly. onPause reloads the object so every change
 * made here, by either route, shows up in it, and applyEditorSettings copies the font, size and
 * colours onto a TextView.
 */
package zipper.editor;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.File;

import joa.zipper.editor.control.preferences.CustomSeekBarPreference;
import joa.zipper.editor.font.FontChooser;
import joa.zipper.editor.font.FontScanner;
import joa.zipper.editor.model.ShortcutPreferences;
import joa.zipper.editor.util.Logger;
import lib.browser.core.model.listener.ItemSelectionListener;
import org.test.flashtest.pref.colorpicker.ColorPickerDialog2;

/**
 * The settings screen, on the default preferences. The global settings are read again when it
 * pauses, before the editor resumes.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * One shared instance for the whole process. Until load runs, in onCreate or onPause, it holds
     * only the field initializers' values.
     */
    private static final Settings settings = new Settings();

    /**
     * Returns that same shared object, not a copy, so a caller's changes to it are seen by every
     * other caller and are overwritten at the next load.
     */
    public static Settings getSettings() {
        return settings;
    }

    /**
     * Main calls this when it resumes: the stored font, text size and colours go to its editor.
     */
    public static void applyEditorSettings(TextView editText) {
        // Falls back to the default typeface when the path is empty, does not name a regular file,
        // or when createFromFile throws; the exception is only logged.
        Typeface typeface = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(settings.fontPath) && new File(settings.fontPath).isFile()) {
            try {
                typeface = Typeface.createFromFile(settings.fontPath);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        editText.setTypeface(typeface);
        // The one-argument setTextSize takes scaled pixels (sp), so the stored integer is used
        // unchanged.
        editText.setTextSize(settings.textSize);
        editText.setTextColor(settings.textColor);
        editText.setBackgroundColor(settings.backgroundColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before building the screen. For a key not yet stored, load leaves the field
        // initializer in place, so each setDefaultValue below gives the same value the editor
        // already falls back to.
        settings.load(this);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

        ListPreference open = new ListPreference(this);
        open.setKey("CHARSET_OPEN");
        open.setTitle(R.string.pref_charset_open);
        // The "%s" summary makes ListPreference show the label of the currently chosen entry.
        open.setSummary("%s");
        open.setEntries(R.array.CharcterSet_open);
        open.setEntryValues(R.array.CharcterSet_open_values);
        open.setDefaultValue(settings.charsetOpen);
        screen.addPreference(open);

        ListPreference save = new ListPreference(this);
        save.setKey("CHARSET_SAVE");
        save.setTitle(R.string.pref_charset_save);
        save.setSummary("%s");
        save.setEntries(R.array.CharcterSet_caption);
        save.setEntryValues(R.array.CharcterSet_save_values);
        save.setDefaultValue(settings.charsetSave);
        screen.addPreference(save);

        CheckBoxPreference backup = new CheckBoxPreference(this);
        backup.setKey("BACKUP");
        backup.setTitle(R.string.pref_backup);
        backup.setDefaultValue(settings.backup);
        screen.addPreference(backup);

        // Handed on to ShortcutPreferences, which the editor reads.
        CheckBoxPreference shortcut = new CheckBoxPreference(this);
        shortcut.setKey("USE_SHORT_CUT");
        shortcut.setTitle(R.string.pref_use_shortcut);
        // Unlike the other entries, this default is fixed, because Settings has no field for it.
        // Returning true lets the new value be stored. The listener fires only on a user change,
        // so ShortcutPreferences is not told the stored value here.
        shortcut.setDefaultValue(true);
        shortcut.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ShortcutPreferences.instance.setUseShortcut((Boolean) newValue);
                return true;
            }
        });
        screen.addPreference(shortcut);

        final Preference font = new Preference(this);
        font.setKey("FONT_PATH");
        font.setTitle(R.string.pref_font);
        // A plain Preference does not persist anything itself; the initial summary comes from the
        // path loaded in onCreate.
        font.setSummary(fontSummary(settings.fontPath));
        font.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reads the stored key rather than settings.fontPath. settings is reloaded only in
                // onPause, so a font picked earlier during the same visit would otherwise be
                // missed.
                String current = font.getSharedPreferences().getString("FONT_PATH", "");
                new FontChooser().showFontChooser(SettingsActivity.this, current, getString(R.string.pref_font_preview),
                        FontScanner.loadSystemFonts(), new ItemSelectionListener<String[]>() {
                    @Override
                    public void onSelected(String[] item) {
                        // {name, path, preview}, or null when cancelled; "" is the default font.
                        if (item != null) {
                            // Written straight to SharedPreferences with apply, which updates
                            // memory at once and writes to disk in the background;
                            // settings.fontPath picks it up at the next load.
                            font.getSharedPreferences().edit().putString("FONT_PATH", item[1]).apply();
                            font.setSummary(fontSummary(item[1]));
                        }
                    }
                });
                return true;
            }
        });
        screen.addPreference(font);

        // The bounds are set before it joins the screen, where it reads its stored value.
        CustomSeekBarPreference size = new CustomSeekBarPreference(this);
        size.setKey("TEXT_SIZE");
        size.setTitle(R.string.pref_text_size);
        size.setSummary(R.string.pref_text_size_summary);
        size.setMinValue(8);
        size.setMaxValue(48);
        // load reads TEXT_SIZE with getString and parses it as an int, so the default is given as
        // a string to match.
        size.setDefaultValue(String.valueOf(settings.textSize));
        screen.addPreference(size);

        screen.addPreference(colorPreference("TEXT_COLOR", R.string.pref_text_color, settings.textColor));
        screen.addPreference(colorPreference("BACKGROUND_COLOR", R.string.pref_background_color, settings.backgroundColor));

        setPreferenceScreen(screen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes the shared object from everything stored, including the keys written directly
        // by the font and colour dialogs.
        settings.load(this);
    }

    private String fontSummary(String path) {
        // An empty path shows the default-font label; otherwise only the file name is shown, so
        // "/x/fonts/Mono.ttf" shows "Mono.ttf".
        return TextUtils.isEmpty(path) ? getString(R.string.default_text) : new File(path).getName();
    }

    /**
     * A click opens the colour picker with its alpha slider; a pick stores the colour as an int.
     */
    private Preference colorPreference(final String key, int title, final int defColor) {
        final Preference pref = new Preference(this);
        pref.setKey(key);
        pref.setTitle(title);
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final ColorPickerDialog2 dialog = new ColorPickerDialog2(SettingsActivity.this, true);
                // The picker starts from the stored colour, or from defColor (the value loaded in
                // onCreate) when the key is unset.
                dialog.setColor(pref.getSharedPreferences().getInt(key, defColor));
                dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The colour is read from the dialog when the click arrives and stored as
                        // an int under the same key.
                        pref.getSharedPreferences().edit().putInt(key, dialog.getColor()).apply();
                    }
                });
                dialog.show();
                return true;
            }
        });
        return pref;
    }
}
