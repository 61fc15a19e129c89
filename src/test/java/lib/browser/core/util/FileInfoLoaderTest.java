/*
 * Tests the loader that fills a FileEntry: its type code, its size text and info, the loaded flag,
 * extension parsing and free-name generation. Each case makes real files or folders in a JUnit
 * temporary folder. The codeOf helper makes an empty file, marks it kind 1, loads it and returns
 * the code the loader chose.
 */
package lib.browser.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.browser.core.model.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class FileInfoLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kind 1 is what a plain file is given throughout this test; folders are given 2. The helper
     * fails if load does not set loaded.
     */
    int codeOf(String name) throws Exception {
        FileEntry e = new FileEntry(tmp.newFile(name));
        e.kind = 1;
        FileInfoLoader.load(RuntimeEnvironment.getApplication(), e);
        assertTrue(e.loaded);
        return e.typeCode;
    }

    @Test
    public void eachIconGroupHasItsTypeCode() throws Exception {
        // The dialogs pick icons by these: the group is the high nibble, some codes are exact.
        assertEquals(16, codeOf("photo.JPG") & 0xf0);
        // These four are checked exactly, because each has its own code in the 32 group; the other
        // lines compare only the group.
        assertEquals(32, codeOf("movie.swf"));
        assertEquals(33, codeOf("manual.pdf"));
        assertEquals(35, codeOf("app.apk"));
        assertEquals(36, codeOf("index.htm"));
        assertEquals(48, codeOf("song.mp3") & 0xf0);
        assertEquals(64, codeOf("clip.mp4") & 0xf0);
        assertEquals(80, codeOf("pack.zip") & 0xf0);
        // A double extension ending in gz falls in group 128, not in the zip group 80.
        assertEquals(128, codeOf("pack.tar.gz") & 0xf0);
        assertEquals(96, codeOf("notes.txt") & 0xf0);
        // A numbered split part such as .001 has the exact code 113.
        assertEquals(113, codeOf("split.001"));
        // A name with no dot gets code 0.
        assertEquals(0, codeOf("noext"));
    }

    @Test
    public void loadFillsSizeOnlyForFilesAndInfoForBoth() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = tmp.newFile("a.txt");
        FileOutputStream out = new FileOutputStream(f);
        // 2048 zero bytes, so the expected size text is the platform Formatter's own rendering of
        // 2048.
        out.write(new byte[2048]);
        out.close();
        FileEntry file = new FileEntry(f);
        file.kind = 1;
        FileInfoLoader.load(ctx, file);
        assertEquals(android.text.format.Formatter.formatFileSize(ctx, 2048), file.sizeText);
        assertFalse(file.info.isEmpty());

        // A folder whose name ends in .zip still gets type code 0 and an empty size text, yet its
        // info text is filled.
        FileEntry folder = new FileEntry(tmp.newFolder("d.zip"));
        folder.kind = 2;
        FileInfoLoader.load(ctx, folder);
        assertTrue(folder.loaded);
        assertEquals("", folder.sizeText);
        assertEquals(0, folder.typeCode);
        assertFalse(folder.info.isEmpty());
    }

    @Test
    public void extensionComesFromTheLastPathSegmentOnly() {
        // Only the text after the last dot of the last segment counts, so the dots in the
        // authority and in "a.b" are ignored.
        assertEquals("txt", FileInfoLoader.getExtension("content://com.example.files/docs/a.b.txt"));
        // The last segment "12" has no dot, so the result is empty even though the authority
        // contains dots.
        assertEquals("", FileInfoLoader.getExtension("content://com.example.files/docs/12"));
    }

    @Test
    public void uniqueFileNameCountsPastTakenNames() throws Exception {
        File dir = tmp.newFolder("dl");
        // A free name is returned unchanged; with "a.txt" and "a (1).txt" both taken, the counter
        // goes to 2 and is placed before the extension.
        assertEquals("a.txt", FileInfoLoader.getUniqueFileName("a.txt", dir));
        new File(dir, "a.txt").createNewFile();
        new File(dir, "a (1).txt").createNewFile();
        assertEquals("a (2).txt", FileInfoLoader.getUniqueFileName("a.txt", dir));
    }
}
