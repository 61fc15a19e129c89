package org.test.flashtest.util;

import android.text.TextUtils;

public class FileUtils {

    /**
     * The file-info popup names the file, so only loads from a plain path (not a content uri,
     * which leaves the path empty) show it.
     */
    public static boolean shouldShowFileInfo(String path) {
        return !TextUtils.isEmpty(path);
    }
}
