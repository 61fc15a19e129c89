package joa.zipper.editor.model;

public class ShortcutPreferences {

    /**
     * Created once, when the class loads. The constructor runs a single time.
     */
    public static ShortcutPreferences instance = new ShortcutPreferences();

    /**
     * This must be initialized before the constructor body runs, because the constructor passes
     * its value to the call.
     */
    boolean useShortcut = true;    //default : true

    private ShortcutPreferences() {
        useShortcut = k.b.a.c.a.a().a("USE_SHORT_CUT", useShortcut);
    }



    public boolean getUseShortcut() {
        return useShortcut;
    }

    public void setUseShortcut(boolean apply) {
        useShortcut = apply;
        k.b.a.c.a.a().b("USE_SHORT_CUT", useShortcut);
    }
}
