package zipper.editor;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class BuildInfo {
    /**
     * Fixed timestamp in epoch milliseconds. It never changes at runtime.
     */
    public final static Date BUILD_DATE = new Date(1593855118887L);

    public final static int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Set by Main when it starts.
     */
    public static String packageName;

    /**
     * The storage folders found on first use; callers synchronize on the list.
     */
    public final static ArrayList<File> storageRoots = new ArrayList<File>();

    public static Settings getSettings() {
        return SettingsActivity.getSettings();
    }
}
