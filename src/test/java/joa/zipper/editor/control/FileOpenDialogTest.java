/*
 * Exercises the file-open dialog against a temporary folder holding one subfolder and four files.
 * It drives the dialog through list and grid views, incremental search, charset choice, folder
 * navigation, the back key, cancel and the first-use storage scan. The listing fills in
 * asynchronously, so the helpers poll with waitFor and waitListing until the adapter shows the
 * expected folder before asserting. Every test opens the dialog through open, whose listener
 * counts calls and keeps each returned array, which is null for a cancel. setUp resets the shared
 * settings and storage roots so that each test starts in list mode with no roots known.
 */
package joa.zipper.editor.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import joa.zipper.editor.model.StorageEntry;
import lib.browser.core.model.FileEntry;
import lib.browser.core.model.listener.ItemSelectionListener;
import zipper.editor.BuildInfo;
import zipper.editor.Main;
import zipper.editor.R;

@RunWith(RobolectricTestRunner.class)
public class FileOpenDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Main main;
    File dir;
    /**
     * Holds each listener call's array in call order; a cancel adds null, so results.get(0) can be
     * null.
     */
    final List<String[]> results = new ArrayList<String[]>();
    int calls;

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // List mode, which matches the list view being visible and the grid gone when the dialog
        // opens.
        BuildInfo.getSettings().viewMode = 0;
        // Clearing the roots makes the dialog scan storage again on its first open, which the
        // first-use test depends on.
        BuildInfo.storageRoots.clear();
        dir = tmp.newFolder("docs");
        new File(dir, "Sub").mkdir();
        for (String n : new String[] {"b.txt", "A.png", "c.mp3", "song.zip"})
            new File(dir, n).createNewFile();
    }

    /**
     * Polls the condition for up to 10 seconds and fails with "timed out" past the deadline. Each
     * round idles the paused main looper so that posted results get applied, then sleeps 10 ms so
     * that work on other threads can progress. A final idle runs anything posted in the round
     * where the condition turned true.
     */
    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the entry names in adapter order, or an empty list when no adapter is set yet.
     */
    static List<String> names(AbsListView v) {
        List<String> l = new ArrayList<String>();
        Adapter a = v.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            l.add(((FileEntry) a.getItem(i)).name);
        return l;
    }

    /** Waits until the shown view lists folder d (".." plus its children). */
    static void waitListing(final AbsListView v, final File d) throws Exception {
        // The expected count adds one for the ".." row; d.list() gives null for a path that is not
        // a folder, so d must exist. For docs the count is 5 + 1 = 6.
        final int n = d.list().length + 1;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Adapter a = v.getAdapter();
                // Item 0 must be the parent of d, which tells this listing apart from an earlier
                // one of the same size.
                return a != null && a.getCount() == n && ((FileEntry) a.getItem(0)).file.equals(d.getParentFile());
            }
        });
    }

    /**
     * Waits only for a non-empty adapter, which may still show a previous or fallback folder, so
     * tests call waitListing afterwards when the folder matters.
     */
    FileOpenDialog open(String path, String charset) throws Exception {
        FileOpenDialog dlg = FileOpenDialog.openDialog(main, "Open", path, 6, charset, "Open", true,
                new ItemSelectionListener<String[]>() {
                    public void onSelected(String[] r) {
                        calls++;
                        results.add(r);
                    }
                });
        final AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return dlg;
    }

    @Test
    public void listsFoldersFirstWithParentOnTop() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, dir);
        List<String> n = names(list);
        // Folders come first after "..", then files, with A.png ahead of b.txt.
        assertEquals("[.., Sub, A.png, b.txt, c.mp3, song.zip]", n.toString());
    }

    @Test
    public void gridAndListListTheSameEntries() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        AbsListView grid = (AbsListView) dlg.findViewById(R.id.gridview);
        waitListing(list, dir);
        assertEquals(View.GONE, grid.getVisibility());
        // Toggling the mode hides the list and shows the grid; both then list the same names.
        dlg.findViewById(R.id.switchListModeBtn).performClick();
        waitListing(grid, dir);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(names(list), names(grid));
    }

    @Test
    public void searchSelectsTheMatchingRowAndHighlightsIt() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        final AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, dir);
        View button = dlg.findViewById(R.id.searchBtn);
        EditText edit = (EditText) dlg.findViewById(R.id.searchEdit);
        button.performClick();
        assertEquals(View.VISIBLE, edit.getVisibility());
        // "MP" matches c.mp3 at row 4, so matching ignores case. The highlight span covers
        // characters 2 to 4 of "c.mp3", which is exactly "mp".
        edit.setText("MP");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getSelectedItemPosition() == 4;
            }
        });
        // getView builds a fresh row for position 4 so that its name text, with its spans, can be
        // read directly.
        TextView name = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.file_name);
        Spanned text = (Spanned) name.getText();
        BackgroundColorSpan span = text.getSpans(0, text.length(), BackgroundColorSpan.class)[0];
        assertEquals(2, text.getSpanStart(span));
        assertEquals(4, text.getSpanEnd(span));
    }

    @Test
    public void searchButtonStepsThroughMatchesWithWrapAndClosesWithoutMatches() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        final AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, dir);
        View button = dlg.findViewById(R.id.searchBtn);
        final EditText edit = (EditText) dlg.findViewById(R.id.searchEdit);
        button.performClick();
        edit.setText("NG");   // A.png (2) and song.zip (5)
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getSelectedItemPosition() == 2;
            }
        });
        edit.setText("s");    // one character starts no search
        // The button steps forward through the "NG" matches, to row 5 and then wrapping back to
        // row 2, because "s" left the earlier search in place; "s" alone would also have matched
        // Sub at row 1.
        int[] steps = {5, 2};
        for (int want : steps) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(want, list.getSelectedItemPosition());
        }
        // With a query that matches nothing, the button closes the search box and clears its text.
        edit.setText("zz");
        button.performClick();
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void choosingAFileHandsBackItsPathAndTheChosenCharset() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "euc-kr");
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, dir);
        Spinner charset = (Spinner) dlg.findViewById(R.id.charsetOpenSpinner);
        // The lower-case "euc-kr" given to open is shown as the spinner label "EUC-KR (Korean)".
        assertEquals("EUC-KR (Korean)", charset.getSelectedItem());
        // Row 3 is b.txt. Picking a file calls the listener once with the file's absolute path and
        // the spinner's charset, then closes the dialog.
        list.performItemClick(null, 3, 3);
        assertEquals(1, calls);
        assertArrayEquals(new String[] {new File(dir, "b.txt").getAbsolutePath(), "EUC-KR"}, results.get(0));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void autoCharsetGivesAnEmptyCharset() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, dir);
        // Row 2 is A.png; with no charset given, the array's second entry is empty.
        list.performItemClick(null, 2, 2);
        assertArrayEquals(new String[] {new File(dir, "A.png").getAbsolutePath(), ""}, results.get(0));
    }

    @Test
    public void backFromASubfolderShowsTheParent() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, dir);
        // Row 1 is the empty Sub folder, whose listing is just "..".
        list.performItemClick(null, 1, 1);
        File sub = new File(dir, "Sub");
        waitListing(list, sub);
        assertEquals("[..]", names(list).toString());
        // Back from the subfolder lists docs again without closing the dialog or calling the
        // listener.
        pressBack(dlg);
        waitListing(list, dir);
        assertTrue(dlg.isShowing());
        assertEquals(0, calls);
    }

    static void pressBack(Dialog dlg) {
        // Sends key down then key up, as a real key press does, then idles so that anything the
        // dialog posts runs before the test asserts.
        dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAtTheRootWarnsFirstAndClosesSecond() throws Exception {
        // At the root there is no parent folder, so the first back press only shows a toast; the
        // second closes the dialog and hands null to the listener once.
        FileOpenDialog dlg = open("/", "");
        pressBack(dlg);
        assertTrue(dlg.isShowing());
        assertEquals(main.getString(R.string.msg_pressed_backkey_close_wnd), ShadowToast.getTextOfLatestToast());
        pressBack(dlg);
        assertFalse(dlg.isShowing());
        assertEquals(1, calls);
        assertNull(results.get(0));
    }

    @Test
    public void cancelHandsNull() throws Exception {
        FileOpenDialog dlg = open(dir.getPath(), "");
        dlg.findViewById(R.id.cancel).performClick();
        assertFalse(dlg.isShowing());
        assertEquals(1, calls);
        assertNull(results.get(0));
    }

    @Test
    public void firstUseScansStorageBehindASpinnerAndShortcutsJump() throws Exception {
        // The "gone" path does not exist, and with no storage roots known the dialog first scans
        // storage.
        FileOpenDialog dlg = open(new File(dir, "gone").getPath(), "");
        // The scan ran behind a progress spinner that is gone again.
        ProgressDialog spinner = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog) spinner = (ProgressDialog) d;
        // If no progress dialog was ever shown, spinner stays null and this line throws.
        assertFalse(spinner.isShowing());
        File ext = Environment.getExternalStorageDirectory();
        // External storage is recorded as the first root.
        assertEquals(ext, BuildInfo.storageRoots.get(0));
        // A missing path falls back to external storage.
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        waitListing(list, ext);
        Spinner shortcuts = (Spinner) dlg.findViewById(R.id.shortCutSpinner);
        Adapter a = shortcuts.getAdapter();
        StorageEntry.StorageType[] types = {StorageEntry.StorageType.INNER_STORAGE,
                StorageEntry.StorageType.EXTERNAL_STORAGE, StorageEntry.StorageType.SYSTEM_ROOT};
        // The shortcuts are inner storage, external storage and the system root, in that order,
        // with the first one selected.
        assertEquals(3, a.getCount());
        for (int i = 0; i < 3; i++)
            assertEquals(types[i], ((StorageEntry) a.getItem(i)).type);
        assertEquals(0, shortcuts.getSelectedItemPosition());
        // Selects the system root; its listing has no ".." row, which the wait below checks for.
        shortcuts.setSelection(2);
        final AbsListView l = list;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return l.getAdapter().getCount() > 0 && !"..".equals(((FileEntry) l.getAdapter().getItem(0)).name);
            }
        });
        // Showing a folder that is no shortcut adds it last and selects it.
        l.performItemClick(null, 0, 0);
        // Row 0 of the root listing is taken to be a folder, since folders sort first; the wait
        // ends once that folder's listing, with ".." on top, is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "..".equals(((FileEntry) l.getAdapter().getItem(0)).name);
            }
        });
        assertEquals(4, a.getCount());
        assertEquals(StorageEntry.StorageType.NORMAL_FOLDER, ((StorageEntry) a.getItem(3)).type);
        assertEquals(3, shortcuts.getSelectedItemPosition());
    }
}
