/*
 * Drives the real Main activity under Robolectric. Dialogs are reached through menu clicks, and
 * file loads and saves run in the background. Every wait goes through waitFor, which polls a
 * condition while idling the main looper, so results posted from worker threads get delivered.
 * setUp marks the tutorial as already launched so Main opens straight to the editor. Tests that
 * rebuild Main with a VIEW intent replace the shared main field.
 */
package zipper.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import joa.zipper.editor.control.FileOpenDialog;
import joa.zipper.editor.control.FileSaveDialog;
import lib.base.app.prefs.PreferenceUtil;
import lib.browser.core.model.FileEntry;

/**
 * Documents in the real Main: open, save, save as, charset and line-break menus, history, VIEW
 * intents and close, on files in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDocumentTest {
    /**
     * Each test gets a fresh folder, deleted afterwards, for the files Main opens and saves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Main main;

    @Before
    public void setUp() {
        // With the flag set, Main does not start the tutorial on creation; the storage roots list
        // is static and is emptied before each Main is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("LAUNCHED_TUTORIAL", true).commit();
        BuildInfo.storageRoots.clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 10 ms between checks so background
     * tasks can post their results; the final idle runs whatever the last completed task posted.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Text is stored as UTF-8, so line breaks are exactly what the string holds and Main's
        // line-break detection can be checked.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file, String charset) throws Exception {
        // Returns null for a missing file, so waitFor conditions can compare with equals before
        // the save has created it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), charset) : null;
    }

    private void openByIntent(final File file) throws Exception {
        // Rebuilds Main with a VIEW intent on a file URI; the load is asynchronous, so the wait
        // ends only once settings.filePath names this file.
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        waitFor(() -> file.getPath().equals(main.settings.filePath));
    }

    private Dialog menu(int id) {
        // clickMenuItem returns false when no menu item with this id exists, which fails the test
        // here.
        assertTrue(shadowOf(main).clickMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        // This is the newest dialog, which may be a progress dialog rather than the one wanted;
        // shown handles that case.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The shown dialog of a class (a file dialog may stand behind a progress dialog).
     */
    private static <T extends Dialog> T shown(Class<T> type) {
        // Returns the first shown dialog of the type, or null when none is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    private static void click(Dialog dialog, int id) {
        // Idling afterwards runs anything the click posted, such as a follow-up dialog.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks row which of a SkinSelectCancelDialog.
     */
    private static void pick(Dialog dialog, int which) {
        ((LinearLayout) dialog.findViewById(R.id.popup_contextLayout)).getChildAt(which).performClick();
    }

    /**
     * Waits for the save's summary toast and its one repeat a second later (ToastHelper's
     * thread), so that nothing of the save reaches the next test.
     */
    private static void saved() throws Exception {
        // The count reaches 2 only after the repeat a second later, so waiting for it keeps the
        // save's toasts inside this test.
        waitFor(() -> ShadowToast.shownToastCount() >= 2);
    }

    private static int row(AbsListView list, String name) {
        // Linear search by FileEntry name; returns -1 while the adapter is still null or the file
        // is not yet listed, so it can be polled.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileEntry) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void opensAFileThroughTheOpenDialog() throws Exception {
        File file = write("notes.txt", "hello\nworld\n");
        // LAST_FOLDER makes the open dialog start in the temporary folder.
        PreferenceUtil.putString(main, "LAST_FOLDER", tmp.getRoot().getPath());
        menu(R.id.menu_open);
        Dialog dialog = shown(FileOpenDialog.class);
        // A one-element array, because the lambda cannot assign a local variable.
        final AbsListView[] list = new AbsListView[1];
        // The list view and its rows load asynchronously, so both are polled before the click.
        waitFor(() -> (list[0] = (AbsListView) dialog.findViewById(R.id.listview)) != null && row(list[0], "notes.txt") >= 0);
        list[0].performItemClick(null, row(list[0], "notes.txt"), 0);
        waitFor(() -> file.getPath().equals(main.settings.filePath));
        assertEquals("hello\nworld\n", main.editText.getText().toString());
        assertEquals("notes.txt", main.getTitle().toString());
        // An LF file gives lineBreak 1; the CRLF file below gives 2, and choosing row 0 of the
        // line-break menu gives 0, which saves bare CR.
        assertEquals(1, main.settings.lineBreak);
    }

    @Test
    public void saveWritesTheDocumentsCharsetAndLineBreak() throws Exception {
        File file = write("crlf.txt", "a\r\nb\r\n");
        openByIntent(file);
        assertEquals(2, main.settings.lineBreak);
        main.editText.getText().append("c\n");
        // The left button of the save confirmation starts the save.
        click(menu(R.id.menu_save), R.id.popup_leftBtn);
        // The appended "c\n" is written as "c\r\n", so the document's CRLF setting applies to new
        // text as well.
        waitFor(() -> "a\r\nb\r\nc\r\n".equals(read(file, "utf-8")));
        saved();
        // No file with a trailing "~" is left beside the saved one.
        assertFalse(new File(file.getPath() + "~").exists());
    }

    @Test
    public void charsetAndLineBreakMenusChangeTheNextSave() throws Exception {
        File file = write("lf.txt", "x\ny\n");
        openByIntent(file);
        // Row 2 of the charset menu is UTF-16BE.
        pick(menu(R.id.menu_charset), 2);
        assertEquals("UTF-16BE", main.settings.charset);
        Dialog dialog = menu(R.id.menu_charset);
        TextView marked = (TextView) ((LinearLayout) dialog.findViewById(R.id.popup_contextLayout)).getChildAt(2).findViewById(R.id.textview);
        // When the menu is reopened, the current charset's row is marked with a leading "*".
        assertEquals("*UTF-16BE", marked.getText().toString());
        dialog.dismiss();
        pick(menu(R.id.menu_linebreak), 0);
        assertEquals(0, main.settings.lineBreak);
        click(menu(R.id.menu_save), R.id.popup_leftBtn);
        // Read back as UTF-16BE, the file starts with a U+FEFF byte-order mark, and both LFs
        // became CR under line break 0.
        waitFor(() -> "\ufeffx\ry\r".equals(read(file, "UTF-16BE")));
        saved();
    }

    @Test
    public void saveAsWritesANewFileThatTheDocumentTakes() throws Exception {
        PreferenceUtil.putString(main, "LAST_FOLDER", tmp.getRoot().getPath());
        main.editText.getText().append("fresh\ntext");
        menu(R.id.menu_saveas);
        Dialog dialog = shown(FileSaveDialog.class);
        // The file-name field may not be inflated yet when the dialog is first shown.
        waitFor(() -> dialog.findViewById(R.id.inputFileNameEdit) != null);
        ((EditText) dialog.findViewById(R.id.inputFileNameEdit)).setText("new.txt");
        click(dialog, R.id.ok);
        File file = new File(tmp.getRoot(), "new.txt");
        waitFor(() -> file.getPath().equals(main.settings.filePath));
        assertEquals("fresh\ntext", read(file, "utf-8"));
        assertEquals("new.txt", main.getTitle().toString());
        saved();
        // A document that never had a file keeps the default line break 1 after its first save.
        assertEquals(1, main.settings.lineBreak);
    }

    @Test
    public void historyReopensAnOpenedFileAndClearEmptiesIt() throws Exception {
        File file = write("kept.txt", "kept\n");
        openByIntent(file);
        // The changed text is what makes reopening from history ask for confirmation first.
        main.editText.setText("changed");
        Dialog list = menu(R.id.menu_history);
        AbsListView rows = (AbsListView) list.findViewById(R.id.popup_listView);
        // Only the one file opened in this test is listed, since each test starts Main afresh.
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation message ends with the file name; its left button reloads the file and
        // drops the edit.
        assertTrue(((TextView) confirm.findViewById(R.id.popup_message)).getText().toString().endsWith("kept.txt"));
        click(confirm, R.id.popup_leftBtn);
        waitFor(() -> "kept\n".equals(main.editText.getText().toString()));

        // After Clear, getHistoryFiles returns null and the history menu shows no dialog at all,
        // so the latest dialog is unchanged.
        click(menu(R.id.menu_history_clear), R.id.popup_leftBtn);
        assertNull(main.getHistoryFiles());
        Dialog last = ShadowDialog.getLatestDialog();
        menu(R.id.menu_history);
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void viewIntentsOpenAFileAndAContentUri() throws Exception {
        openByIntent(write("shown.txt", "shown\n"));
        assertEquals("shown\n", main.editText.getText().toString());
        assertEquals("shown.txt", main.getTitle().toString());

        Uri uri = Uri.parse("content://docs.test/item/shared.txt");
        // Robolectric serves these bytes for the content URI; Main names the document after the
        // URI's last segment.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("from a provider\n".getBytes(StandardCharsets.UTF_8)));
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        waitFor(() -> main.settings.filePath.endsWith("shared.txt"));
        assertEquals("from a provider\n", main.editText.getText().toString());
    }

    @Test
    public void viewWithHandsOnTheWholePathOfAFileWhoseNameHoldsAHash() throws Exception {
        // '#' would begin a fragment if the path were put into a URI unescaped; the started intent
        // must still carry the whole path.
        File file = write("notes#2.txt", "hash\n");
        openByIntent(file);
        menu(R.id.menu_view);
        assertEquals(file.getPath(), shadowOf(main).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void aContentUriPastTwentyMegabytesOpensNothingAndLeavesNoCopy() throws Exception {
        final boolean[] closed = {false};
        Uri uri = Uri.parse("content://docs.test/item/big.txt");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new InputStream() {
            // 21 << 20 is 22,020,096 bytes, 21 MiB, so the stream is just over 20 MiB.
            long left = 21 << 20;

            public int read() {
                return left-- > 0 ? 'a' : -1;
            }

            public void close() {
                closed[0] = true;
            }
        });
        main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The test ends only after the stream is closed and no AsyncTask is still running, so a
        // copy would have had time to appear.
        waitFor(() -> closed[0] && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "big.txt").exists());
        assertEquals("", main.settings.filePath);
    }

    @Test
    public void closeAndBackOnAChangedDocumentAskFirst() throws Exception {
        main.editText.getText().append("draft");
        // On the close prompt for a changed document, the right button keeps the text and the
        // centre button discards it.
        click(menu(R.id.menu_close), R.id.popup_rightBtn);
        assertEquals("draft", main.editText.getText().toString());
        click(menu(R.id.menu_close), R.id.popup_centerBtn);
        assertEquals("", main.editText.getText().toString());
        // Unchanged now: Close asks nothing.
        Dialog last = ShadowDialog.getLatestDialog();
        menu(R.id.menu_close);
        assertSame(last, ShadowDialog.getLatestDialog());

        main.editText.getText().append("more");
        // Back on a changed document asks instead of finishing; the same centre button then
        // discards the text and finishes.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        click(ShadowDialog.getLatestDialog(), R.id.popup_centerBtn);
        assertTrue(main.isFinishing());
    }
}
