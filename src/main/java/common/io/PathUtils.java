package common.io;

import java.io.File;

public class PathUtils {

    /**
     * Compares the absolute paths, so "/a/b" and "/a/b/" name the same file.
     */
    public static boolean isSameFile(File a, File b) {
        if (a == null || b == null)
            return false;
        return a.getAbsoluteFile().equals(b.getAbsoluteFile());
    }

    public static boolean isSameFile(String a, String b) {
        if (a == null || b == null)
            return false;
        return isSameFile(new File(a), new File(b));
    }
}
