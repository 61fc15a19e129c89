/*
 * Process-wide shortcut switch, loaded once from the USE_SHORT_CUT preference when the class is
 * first loaded and written back on every setUseShortcut. The static instance field holds the only
 * object.
 */
package joa.zipper.editor.model;

import lib.base.app.prefs.PreferenceUtil;
import zipper.editor.Main;

public class ShortcutPreferences {

    public static ShortcutPreferences instance = new ShortcutPreferences();

    boolean useShortcut = true;    //default : true

    private ShortcutPreferences() {
        useShortcut = PreferenceUtil.getBoolean(Main.appContext, "USE_SHORT_CUT", useShortcut);
    }



    public boolean getUseShortcut() {
        return useShortcut;
    }

    public void setUseShortcut(boolean apply) {
        useShortcut = apply;
        PreferenceUtil.putBoolean(Main.appContext, "USE_SHORT_CUT", useShortcut);
    }
}
