package zipper.editor;

import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
    private static final Settings settings = new Settings();

    public static Settings getSettings() {
        return settings;
    }
}
