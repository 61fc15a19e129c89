/*
 * Exercises the file-save dialog over a temporary folder holding one subfolder and b.txt, in both
 * list and grid modes. show sets the view mode in the shared settings before opening, passes
 * "euc-kr" and line break index 2, and waits until the docs folder is listed. Every path given to
 * show must therefore lie in docs or be docs itself. The tests check the returned array of path,
 * charset and line break, folder navigation, back handling, the empty-name check and cancel.
 */
package joa.zipper.editor.control;

import static joa.zipper.editor.control.FileOpenDialogTest.names;
import static joa.zipper.editor.control.FileOpenDialogTest.pressBack;
import static joa.zipper.editor.control.FileOpenDialogTest.waitListing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lib.browser.core.model.listener.ItemSelectionListener;
import zipper.editor.BuildInfo;
import zipper.editor.Main;
import zipper.editor.R;

@RunWith(RobolectricTestRunner.class)
public class FileSaveDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    Main main;
    File dir;
    final List<String[]> results = new ArrayList<String[]>();

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(Main.class).setup().get();
        BuildInfo.getSettings().viewMode = 0;
        BuildInfo.storageRoots.clear();
        dir = tmp.newFolder("docs");
        new File(dir, "Sub").mkdir();
        new File(dir, "b.txt").createNewFile();
    }

    FileSaveDialog show(String path, int viewMode) throws Exception {
        // The mode must be set before openDialog, because the wait below picks the list or grid
        // view by it: 0 means list, 1 means grid.
        BuildInfo.getSettings().viewMode = viewMode;
        FileSaveDialog dlg = FileSaveDialog.openDialog(main, "Save", path, 6, "euc-kr", 2, "Save", true,
                new ItemSelectionListener<String[]>() {
                    public void onSelected(String[] r) {
                        results.add(r);
                    }
                });
        waitListing((AbsListView) dlg.findViewById(viewMode == 0 ? R.id.listview : R.id.gridview), dir);
        return dlg;
    }

    @Test
    public void okHandsBackFolderNameCharsetAndLineBreak() throws Exception {
        // new.txt does not exist; the dialog opens its folder and puts the name in the name box.
        FileSaveDialog dlg = show(new File(dir, "new.txt").getPath(), 0);
        assertEquals("new.txt", ((EditText) dlg.findViewById(R.id.inputFileNameEdit)).getText().toString());
        dlg.findViewById(R.id.ok).performClick();
        // The array holds the folder plus "/" plus the name, the charset in upper case, and the
        // line-break index as text.
        assertArrayEquals(new String[] {dir.getAbsolutePath() + "/new.txt", "EUC-KR", "2"}, results.get(0));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void anExistingFileOpensItsFolderAndOnlyFoldersOpenOnClick() throws Exception {
        FileSaveDialog dlg = show(new File(dir, "b.txt").getPath(), 1);
        AbsListView grid = (AbsListView) dlg.findViewById(R.id.gridview);
        assertEquals(View.GONE, dlg.findViewById(R.id.listview).getVisibility());
        assertEquals("[.., Sub, b.txt]", names(grid).toString());
        assertEquals("b.txt", ((EditText) dlg.findViewById(R.id.inputFileNameEdit)).getText().toString());
        // Clicking a file changes neither the listing, which keeps 3 rows, nor the name box;
        // clicking Sub at row 1 opens that folder.
        grid.performItemClick(null, 2, 2);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        File sub = new File(dir, "Sub");
        waitListing(grid, sub);
        dlg.findViewById(R.id.ok).performClick();
        // The typed name carries over to the new folder.
        assertEquals(sub.getAbsolutePath() + "/b.txt", results.get(0)[0]);
    }

    @Test
    public void backFromASubfolderShowsTheParent() throws Exception {
        FileSaveDialog dlg = show(dir.getPath() + "/x.txt", 0);
        AbsListView list = (AbsListView) dlg.findViewById(R.id.listview);
        list.performItemClick(null, 1, 1);
        waitListing(list, new File(dir, "Sub"));
        pressBack(dlg);
        waitListing(list, dir);
        assertTrue(dlg.isShowing());
        // Back from Sub returns to docs and does not call the listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void anEmptyNameIsRefusedWithAToast() throws Exception {
        // Passing the folder itself leaves the name box empty.
        FileSaveDialog dlg = show(dir.getPath(), 0);
        EditText name = (EditText) dlg.findViewById(R.id.inputFileNameEdit);
        assertEquals("", name.getText().toString());
        // A name made only of spaces counts as empty: the dialog stays open, nothing is reported,
        // and a toast with a custom message view appears.
        name.setText("  ");
        dlg.findViewById(R.id.ok).performClick();
        assertTrue(dlg.isShowing());
        assertTrue(results.isEmpty());
        TextView msg = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessageTv);
        assertEquals(main.getString(R.string.msg_input_file_name), msg.getText().toString());
    }

    @Test
    public void cancelHandsNull() throws Exception {
        FileSaveDialog dlg = show(dir.getPath(), 0);
        // Cancel closes the dialog and calls the listener exactly once, with null.
        dlg.findViewById(R.id.cancel).performClick();
        assertFalse(dlg.isShowing());
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
