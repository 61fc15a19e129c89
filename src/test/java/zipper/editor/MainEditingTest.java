/*
 * Exercises editing in a real Main built fresh for each test. The search bar runs a search in the
 * background and then moves the selection through the stored matches. Undo and redo are reached
 * through runTool. The toolbar is rebuilt from an order saved in preferences when the order screen
 * returns. Ctrl shortcuts are handled in dispatchKeyEvent. Text, settings and undo history survive
 * recreate. Tutorial and preference tests check what onCreate and onResume read.
 */
package zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import joa.zipper.editor.tutorial.TutorialAct;

/**
 * Editing in the real Main: search bar, undo/redo, toolbar, shortcuts and re-creation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainEditingTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own controller and
     * Main; the controller is kept for recreate and pause/resume.
     */
    private ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private Main main = controller.get();

    private void search(String query, boolean regex) throws InterruptedException {
        // runTool("search") shows the search bar and, as the Ctrl+Z case below relies on, gives
        // the query the focus.
        main.runTool("search");
        assertEquals(View.VISIBLE, main.searchBar.getVisibility());
        ((CheckBox) main.findViewById(R.id.searchRegex)).setChecked(regex);
        EditText q = (EditText) main.findViewById(R.id.searchQuery);
        q.setText(query);
        // The caret at 0 makes the first match the one selected.
        main.editText.setSelection(0);
        // The IME search action starts the background search; awaitSearch then idles until it
        // ends.
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitSearch();
    }

    private void awaitSearch() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The next button being enabled is what the helper takes as the end of the search; the
        // loop idles the main looper so the result gets delivered.
        while (!main.nextButton.isEnabled()) {
            assertTrue("search did not end", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String selected() {
        return main.editText.getText().subSequence(main.editText.getSelectionStart(), main.editText.getSelectionEnd()).toString();
    }

    @Test
    public void literalSearchStepsThroughMatchesInOrder() throws Exception {
        main.editText.setText("x 1+1 11 x1+1");
        search("1+1", false);
        // In "x 1+1 11 x1+1" the literal "1+1" occurs at offsets 2 and 10, giving 2 matches.
        assertEquals(2, main.matches.size());
        assertEquals(2, main.editText.getSelectionStart());
        assertEquals("1+1", selected());
        main.nextButton.performClick();
        assertEquals(10, main.editText.getSelectionStart());
        // No wraparound past the last match.
        main.nextButton.performClick();
        assertEquals(10, main.editText.getSelectionStart());
        main.previousButton.performClick();
        assertEquals(2, main.editText.getSelectionStart());
        // A hardware Enter (down, then up) runs the search once.
        int shown = ShadowDialog.getShownDialogs().size();
        EditText q = (EditText) main.findViewById(R.id.searchQuery);
        q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Exactly one more dialog is shown, so a key down plus a key up starts one search, not
        // two.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        awaitSearch();
    }

    @Test
    public void regularExpressionSearchUsesThePattern() throws Exception {
        main.editText.setText("x 1+1 11 x1+1");
        search("1+1", true);
        // As a pattern, "1+1" means one or more 1s followed by a 1; that matches only "11" at
        // offset 6, since the '+' characters in the text break the other runs.
        assertEquals(1, main.matches.size());
        assertEquals("11", selected());
        assertEquals(6, main.editText.getSelectionStart());
    }

    @Test
    public void undoThenRedo() {
        // Each append and the replace below form their own undo step, so the undos peel them off
        // one at a time.
        main.editText.getText().append("abc");
        main.editText.getText().append("def");
        main.editText.getText().replace(1, 2, "X");
        main.runTool("undo");
        assertEquals("abcdef", main.editText.getText().toString());
        main.runTool("undo");
        assertEquals("abc", main.editText.getText().toString());
        main.runTool("redo");
        assertEquals("abcdef", main.editText.getText().toString());
        main.runTool("redo");
        assertEquals("aXcdef", main.editText.getText().toString());
        // A new change after an undo drops what could be redone.
        main.runTool("undo");
        main.editText.getText().append("!");
        main.runTool("redo");
        // The redo does nothing here: after the undo back to "abcdef", the "!" edit cleared the
        // redo step.
        assertEquals("abcdef!", main.editText.getText().toString());
    }

    @Test
    public void toolbarFollowsTheSavedOrder() {
        LinearLayout toolbar = (LinearLayout) main.findViewById(R.id.toolbar);
        // The default toolbar has 15 buttons, the first labelled with toolbar_sel.
        assertEquals(15, toolbar.getChildCount());
        assertEquals(main.getString(R.string.toolbar_sel), ((Button) toolbar.getChildAt(0)).getText().toString());
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_toolbar));
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolbarLocChangeActivity.class.getName(), order.getComponent().getClassName());
        // The saved order lists three entries; only those with mIsChecked true are shown, in
        // listed order, labelled by name, while keyStr picks the action.
        main.getSharedPreferences("ToolbarChangeLocActivity", 0).edit().putString("extra_toolbar_order_json",
                "{\"mToolbarData\":[{\"id\":3,\"keyStr\":\"copy\",\"name\":\"Copy\",\"mIsChecked\":false},"
                        + "{\"id\":2,\"keyStr\":\"undo\",\"name\":\"Back\",\"mIsChecked\":true},"
                        + "{\"id\":1,\"keyStr\":\"tab\",\"name\":\"Indent\",\"mIsChecked\":true}]}").commit();
        // Delivering RESULT_OK from the order screen makes Main rebuild the toolbar from the
        // stored JSON.
        shadowOf(main).receiveResult(order, Activity.RESULT_OK, new Intent());
        toolbar = (LinearLayout) main.findViewById(R.id.toolbar);
        assertEquals(2, toolbar.getChildCount());
        assertEquals("Indent", ((Button) toolbar.getChildAt(0)).getText().toString());
        assertEquals("Back", ((Button) toolbar.getChildAt(1)).getText().toString());
        toolbar.getChildAt(0).performClick();
        // The tab button inserts "\t" and the undo button removes it again.
        assertEquals("\t", main.editText.getText().toString());
        toolbar.getChildAt(1).performClick();
        assertEquals("", main.editText.getText().toString());
        // Over a selection the tab replaces it and the caret stands after the tab.
        main.editText.setText("one two three");
        main.editText.setSelection(3, 8);
        toolbar.getChildAt(0).performClick();
        // Offsets 3 to 8 cover " two ", which the tab replaces, leaving the caret at offset 4.
        assertEquals("one\tthree", main.editText.getText().toString());
        assertEquals(4, main.editText.getSelectionStart());
        assertEquals(4, main.editText.getSelectionEnd());
    }

    private boolean ctrl(int keyCode) {
        // A Ctrl-modified key down sent to the activity; the return value reports whether Main
        // handled it.
        return main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
    }

    @Test
    public void ctrlKeysRunTheirAssignments() {
        main.editText.getText().append("abc");
        assertTrue(ctrl(KeyEvent.KEYCODE_A));
        assertEquals("abc", selected());
        assertTrue(ctrl(KeyEvent.KEYCODE_Z));
        assertEquals("", main.editText.getText().toString());
        assertTrue(ctrl(KeyEvent.KEYCODE_Y));
        assertEquals("abc", main.editText.getText().toString());
        // D is assigned 6, which does nothing; B has no assignment.
        assertFalse(ctrl(KeyEvent.KEYCODE_D));
        assertFalse(ctrl(KeyEvent.KEYCODE_B));
        assertEquals("abc", main.editText.getText().toString());
        // While the search query has the focus, Ctrl+Z is the query's, not the document's.
        main.runTool("search");
        // The query field's undo history is empty, so the document's text stays "abc".
        ctrl(KeyEvent.KEYCODE_Z);
        assertEquals("abc", main.editText.getText().toString());
    }

    @Test
    public void recreationKeepsTextSettingsAndUndo() {
        main.editText.getText().append("one");
        main.editText.getText().append(" two");
        main.settings.charset = "euc-kr";
        main.settings.lineBreak = 2;
        // recreate destroys and rebuilds the activity; the text, charset, line break and the two
        // separate undo steps must all come through.
        controller.recreate();
        main = controller.get();
        assertEquals("one two", main.editText.getText().toString());
        assertEquals("euc-kr", main.settings.charset);
        assertEquals(2, main.settings.lineBreak);
        main.runTool("undo");
        assertEquals("one", main.editText.getText().toString());
        main.runTool("redo");
        assertEquals("one two", main.editText.getText().toString());
    }

    /**
     * Takes every started intent; true when one of them starts the tutorial.
     */
    private boolean startedTutorial() {
        boolean found = false;
        // Drains the whole queue, so a later call sees only activities started after this one.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && TutorialAct.class.getName().equals(i.getComponent().getClassName());
        }
        return found;
    }

    @Test
    public void firstStartShowsTheTutorialAndResumeAppliesTheSettings() {
        // Preferences are reset for each test, so LAUNCHED_TUTORIAL is unset and this first start
        // opens the tutorial.
        assertTrue(startedTutorial());
        // The tutorial's Complete stores a save charset; the untouched new document takes it on resume.
        SettingsActivity.getSettings().charsetSave = "EUC-KR";
        controller.pause().resume();
        // The shared value is set back at once; the document keeps EUC-KR, so it took the charset
        // during resume.
        SettingsActivity.getSettings().charsetSave = "UTF-8";
        assertEquals("EUC-KR", main.settings.charset);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("LAUNCHED_TUTORIAL", true)
                .putString("TEXT_SIZE", "30").commit();
        // load rereads the preferences into the shared settings, so the new Main sees the launched
        // flag and text size 30.
        SettingsActivity.getSettings().load(main);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        assertFalse(startedTutorial());
        // The text size is taken as 30 sp, so in pixels it is 30 times the scaled density.
        assertEquals(30f * main.getResources().getDisplayMetrics().scaledDensity, main.editText.getTextSize(), 0.01f);
    }
}
