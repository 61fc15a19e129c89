/*
 * Runs TextSaveTask under Robolectric on files in a temporary folder. An anonymous subclass flags
 * completion in finishSave, and the Runnable marks the success callback. A failure must reach
 * finishSave without running the Runnable. Tests check the bytes written, the backup copy and the
 * toast text. For a folder on the removable volume with no grant, they check that the grant screen
 * is started instead.
 */
package joa.zipper.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import org.test.flashtest.util.lollipop.DocumentFileUtils;
import org.test.flashtest.util.lollipop.LollipopFileActivity;
import org.test.flashtest.util.lollipop.SdCardAccess;

/**
 * TextSaveTask on real files: line breaks, BOM, backup, the failure path, and the route to the
 * grant screen for a folder of the removable volume (Robolectric's external files folder stands
 * in for it, as it differs from the primary storage).
 */
@RunWith(RobolectricTestRunner.class)
public class TextSaveTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private volatile boolean finished;
    /**
     * Set only by the Runnable, which the failure tests expect never to run.
     */
    private boolean done;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Process-wide caches of the volume path and the grant; each test has its own folders.
        SdCardAccess.sdCardPath = "";
        DocumentFileUtils.treeUri = "";
    }

    private void save(String path, String charset, String lineBreak, String text, String backup) throws Exception {
        TextSaveTask task = new TextSaveTask(activity, null, new Runnable() {
            public void run() {
                done = true;
            }
        }) {
            @Override
            protected void finishSave(String str) {
                // super runs first, so its toast and any success callback happen before the flag
                // lets the wait loop stop.
                super.finishSave(str);
                finished = true;
            }
        };
        // The line break is passed as the literal string and the backup flag as "true" or "false".
        task.startSave(path, charset, lineBreak, text, backup);
        long end = System.currentTimeMillis() + 10000;
        while (!finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the save never finished", finished);
    }

    private String toastText() {
        // The toast uses a custom view, so its text is found through the message TextView.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessageTv);
        return message.getText().toString();
    }

    @Test
    public void writesCrlfBetweenLines() throws Exception {
        File file = new File(tmp.getRoot(), "a.txt");
        // Each "\n" in the text becomes the requested "\r\n": "a\nb\n" is saved as "a\r\nb\r\n".
        save(file.getPath(), "utf-8", "\r\n", "a\nb\n", "false");
        assertTrue(done);
        assertEquals("a\r\nb\r\n", new String(Files.readAllBytes(file.toPath()), "utf-8"));
        assertTrue(toastText().startsWith(activity.getString(R.string.file_save)));
    }

    @Test
    public void utf16SaveStartsWithItsBom() throws Exception {
        File file = new File(tmp.getRoot(), "u.txt");
        save(file.getPath(), "UTF-16LE", "\n", "a\n", "false");
        // FF FE is the little-endian mark, followed by two bytes per character, low byte first:
        // 'a', 0, '\n', 0.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFE, 'a', 0, '\n', 0}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backupKeepsTheOldContent() throws Exception {
        File file = tmp.newFile("b.txt");
        Files.write(file.toPath(), "old".getBytes("utf-8"));
        // With backup "true", the old content is kept in "b.txt~" before the new text replaces it,
        // and the toast names that file.
        save(file.getPath(), "utf-8", "\n", "new", "true");
        assertEquals("new", new String(Files.readAllBytes(file.toPath()), "utf-8"));
        assertEquals("old", new String(Files.readAllBytes(new File(tmp.getRoot(), "b.txt~").toPath()), "utf-8"));
        assertTrue(toastText().contains(activity.getString(R.string.backup_file) + ": b.txt~"));
    }

    @Test
    public void unwritablePathFailsWithoutOnDone() throws Exception {
        // The parent folder does not exist, so the write fails and only the save-failed toast is
        // shown.
        File file = new File(tmp.getRoot(), "no-such-folder/c.txt");
        save(file.getPath(), "utf-8", "\n", "c", "false");
        assertFalse(done);
        assertEquals(activity.getString(R.string.toast_save_failed), toastText());
    }

    @Test
    public void removableFolderWithoutGrantOpensTheGrantScreen() throws Exception {
        // The volume path is recomputed for this activity because setUp cleared the cache. No tree
        // grant is stored, so the task starts LollipopFileActivity and shows the permission error
        // instead of writing.
        File volume = new File(SdCardAccess.getSdCardPath(activity));
        File file = new File(volume, "no-such-folder/d.txt");
        save(file.getPath(), "utf-8", "\n", "d", "false");
        assertFalse(done);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LollipopFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.lollipop_file_write_permission_error), ShadowToast.getTextOfLatestToast());
    }
}
