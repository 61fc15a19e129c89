package zipper.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

/**
 * The editor's settings. The one from SettingsActivity.getSettings() holds what the default
 * preferences store; Main keeps another for its document (charset, line break, path).
 */
public class Settings implements Serializable {
    public String charsetOpen = "";
    public String charsetSave = "UTF-8";
    /**
     * File browsers: 0 list, else grid.
     */
    public int viewMode = 0;

    public String charset = "";
    /**
     * Index into R.array.LineBreak: 0 CR, 1 LF, 2 CRLF.
     */
    public int lineBreak = 1;
    public String filePath = "";

    /**
     * From the settings screen: keep a "~" backup when saving, the editor's font file ("" for the
     * default font), text size in sp, and text and background colours (ARGB).
     */
    public boolean backup = false;
    public String fontPath = "";
    public int textSize = 16;
    public int textColor = 0xff000000;
    public int backgroundColor = 0xffffffff;

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        charsetOpen = prefs.getString("CHARSET_OPEN", charsetOpen);
        charsetSave = prefs.getString("CHARSET_SAVE", charsetSave);
        backup = prefs.getBoolean("BACKUP", backup);
        fontPath = prefs.getString("FONT_PATH", fontPath);
        textSize = Integer.parseInt(prefs.getString("TEXT_SIZE", String.valueOf(textSize)));
        textColor = prefs.getInt("TEXT_COLOR", textColor);
        backgroundColor = prefs.getInt("BACKGROUND_COLOR", backgroundColor);
    }
}
