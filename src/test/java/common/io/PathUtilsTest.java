package common.io;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class PathUtilsTest {
    @Test
    public void aTrailingSeparatorNamesTheSameFolder() {
        // The dialogs match a shown folder to its shortcut this way.
        assertTrue(PathUtils.isSameFile("/a/b", "/a/b/"));
        assertTrue(PathUtils.isSameFile(new File("/a/b"), new File("/a/b/")));
        assertFalse(PathUtils.isSameFile("/a/b", "/a/bc"));
    }
}
