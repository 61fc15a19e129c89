/*
 * Runs TextLoadTask under Robolectric. Each test writes bytes to a temporary file, or registers a
 * content-URI stream, and starts a load with a requested charset and line number. It then pumps
 * the main looper until the callback reports success or failure. The callback copies its arguments
 * into fields, and the test checks the text, path, charset, line-break index and line offset, plus
 * the popup or toast shown.
 */
package joa.zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import joa.zipper.editor.control.ToastDialogFragment;

/**
 * TextLoadTask on real files: the line-break style, charset detection, BOM, line offset and the
 * failure path, with the task's background thread and the main looper running.
 */
@RunWith(RobolectricTestRunner.class)
public class TextLoadTaskTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so the fixed name "t.txt" never
     * meets a leftover file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    /**
     * Polled by the wait loop; volatile so a write from any thread is seen there. It is set last
     * in each callback, so the other fields written before it are visible too.
     */
    private volatile boolean done;
    private boolean failed;
    private CharSequence text;
    private String path, charset;
    private int brIndex, lineOffset;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed, so the task can add its info fragment and show
        // toasts.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void load(byte[] content, String requestedCharset, int lineNumber) throws Exception {
        File file = tmp.newFile("t.txt");
        Files.write(file.toPath(), content);
        load(file.getAbsolutePath(), requestedCharset, lineNumber);
    }

    /**
     * source is either a file path or a URI string; it is passed to startLoad as given.
     */
    private void load(String source, String requestedCharset, int lineNumber) throws Exception {
        new TextLoadTask(activity, new TextLoadTask.LoadCallback() {
            public void onStart() {
            }

            public void onLoaded(joa.zipper.editor.text.SpannableStringBuilder spannable, String filePath, String cs, int br, int offset) {
                text = spannable;
                path = filePath;
                charset = cs;
                brIndex = br;
                lineOffset = offset;
                done = true;
            }

            public void onFailed() {
                failed = true;
                done = true;
            }
        }, lineNumber).startLoad(source, requestedCharset);
        // Each pass runs the main looper's pending messages and then sleeps, giving the background
        // thread time. The ten-second cap makes a hung load fail the assertion instead of hanging
        // the suite.
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the load never finished", done);
    }

    @Test
    public void loadsUtf8LfTextAndShowsTheFileInfo() throws Exception {
        load("a\nb".getBytes("utf-8"), "utf-8", 0);
        // A final line break is added: "a\nb" loads as "a\nb\n".
        assertEquals("a\nb\n", text.toString());
        assertEquals(new File(tmp.getRoot(), "t.txt").getAbsolutePath(), path);
        assertEquals("utf-8", charset);
        // Index 1 is LF in the same numbering as Settings.lineBreak.
        assertEquals(1, brIndex);
        // Line number 0 yields -1, with no line located.
        assertEquals(-1, lineOffset);
        ToastDialogFragment info = (ToastDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ToastDialogFragment");
        assertNotNull("no file-info popup", info);
        TextView message = info.getView().findViewById(R.id.toastMessageTv);
        assertTrue(message.getText().toString().contains("t.txt"));
    }

    @Test
    public void loadsAContentUri() throws Exception {
        Uri uri = Uri.parse("content://docs.test/item/c.txt");
        // The shadow resolver serves this stream for the URI, and the reported path is the URI
        // string unchanged.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("c\n".getBytes("utf-8")));
        load(uri.toString(), "utf-8", 0);
        assertEquals(uri.toString(), path);
        assertEquals("c\n", text.toString());
    }

    @Test
    public void detectsUtf16LeWithBomAndCrlf() throws Exception {
        byte[] body = "one\r\ntwo\r\n".getBytes("UTF-16LE");
        byte[] content = new byte[body.length + 2];
        content[0] = (byte) 0xFF;
        content[1] = (byte) 0xFE;
        System.arraycopy(body, 0, content, 2, body.length);
        // An empty charset forces detection. The FF FE mark selects UTF-16LE and is not part of
        // the text, and the CRLF pairs become "\n" with index 2 reported.
        load(content, "", 0);
        assertEquals("one\ntwo\n", text.toString());
        assertEquals("UTF-16LE", charset);
        assertEquals(2, brIndex);
    }

    @Test
    public void findsCrlfInUtf32() throws Exception {
        // Java's UTF-32 encoder writes four bytes per character, so CR and LF each take four
        // bytes; the CRLF style must still be found.
        load("one\r\ntwo\r\n".getBytes("UTF-32"), "UTF-32", 0);
        assertEquals("one\ntwo\n", text.toString());
        assertEquals(2, brIndex);
    }

    @Test
    public void plainAsciiWithNoCharsetGivenLoadsAsUtf8() throws Exception {
        load("plain\n".getBytes("utf-8"), "", 0);
        assertEquals("utf-8", charset);
    }

    @Test
    public void crOnlyTextIsIndexZero() throws Exception {
        load("a\rb\rc".getBytes("utf-8"), "utf-8", 0);
        assertEquals("a\nb\nc\n", text.toString());
        assertEquals(0, brIndex);
    }

    @Test
    public void givesTheOffsetOfTheRequestedLine() throws Exception {
        load("ab\ncd\nef\n".getBytes("utf-8"), "utf-8", 3);
        assertEquals(6, lineOffset);
    }

    @Test
    public void emptyFileKeepsTheRequestedCharset() throws Exception {
        // With no bytes there is nothing to detect, and the requested name comes back as given.
        load(new byte[0], "euc-kr", 0);
        assertEquals("", text.toString());
        assertEquals("euc-kr", charset);
    }

    @Test
    public void unknownCharsetEndsInOpenFailed() throws Exception {
        // An unknown charset name ends in onFailed; onLoaded never runs, so text stays null.
        load("a\n".getBytes("utf-8"), "no-such-charset", 0);
        assertTrue(failed);
        assertNull(text);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessageTv);
        assertEquals(activity.getString(R.string.toast_open_failed), message.getText().toString());
    }
}
