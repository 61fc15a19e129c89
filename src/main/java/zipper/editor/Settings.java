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
    public String charsetSave = "utf-8";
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

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        charsetOpen = prefs.getString("CHARSET_OPEN", charsetOpen);
        charsetSave = prefs.getString("CHARSET_SAVE", charsetSave);
    }
}
