/*
 * Tests the toolbar arrangement screen, which shows tool items in a DraggableGridView. Items can
 * be reordered by a held drag and toggled by checkbox, and OK saves the order and checks as JSON
 * in the screen's own preferences file. Each test clears or seeds that file before starting the
 * activity, because the stored JSON decides the initial list. Drags are built from raw touch
 * events sent to the grid, with the looper advanced between them, and saved JSON is parsed back
 * through GsonProvider into ToolbarConfig.
 */
package zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import joa.zipper.editor.control.DraggableGridView;
import joa.zipper.editor.model.ToolbarConfig;
import joa.zipper.editor.model.ToolbarItem;
import joa.zipper.editor.util.GsonProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarLocChangeActivityTest {
    /**
     * The fifteen default tool keys, in the order the screen lists them when nothing is stored.
     */
    private static final String[] DEFAULT_KEYS = {"select", "select_all", "unselect", "undo", "redo", "save",
            "saveas", "copy", "cut", "paste", "close", "open", "tab", "enter", "search"};

    /**
     * The screen keeps its data in a private preferences file named ToolbarChangeLocActivity, not
     * in the default preferences.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("ToolbarChangeLocActivity", Context.MODE_PRIVATE);
    }

    private static ToolbarLocChangeActivity start() {
        ToolbarLocChangeActivity a = Robolectric.buildActivity(ToolbarLocChangeActivity.class).setup().get();
        // One more idle so work posted during setup has run before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static DraggableGridView grid(Activity a) {
        return (DraggableGridView) a.findViewById(R.id.grid_list);
    }

    private static List<String> keys(Activity a) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < grid(a).getAdapter().getCount(); i++) {
            keys.add(((ToolbarItem) grid(a).getAdapter().getItem(i)).key);
        }
        return keys;
    }

    /**
     * Reads the text of one child TextView of a grid row, such as its slot number or its name.
     */
    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, so a DOWN followed by a one-second looper advance
        // reads as a held press.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void listsTheDefaultToolsInOrderWithIconsAndNames() {
        prefs().edit().clear().commit();
        ToolbarLocChangeActivity a = start();
        assertEquals(java.util.Arrays.asList(DEFAULT_KEYS), keys(a));
        View row = grid(a).getChildAt(0);
        assertEquals("1", shown(row, R.id.toolbarNumTv));
        assertEquals("Select", shown(row, R.id.toolbarName));
        assertNotNull(((ImageView) row.findViewById(R.id.toolbarIcon)).getDrawable());
        assertTrue(((CheckBox) row.findViewById(R.id.toolBarSelChk)).isChecked());
        assertEquals("Select all", shown(grid(a).getChildAt(1), R.id.toolbarName));
    }

    @Test
    public void dragOfSlotOneOntoSlotThreeSwapsThemAndKeepsTheNumbers() {
        prefs().edit().clear().commit();
        ToolbarLocChangeActivity a = start();
        DraggableGridView g = grid(a);
        View first = g.getChildAt(0);
        View third = g.getChildAt(2);
        // All touches share the first row's vertical centre while x moves from slot one's centre
        // to slot three's, so this drag assumes both slots lie in the same grid row.
        float y = first.getTop() + first.getHeight() / 2f;
        touch(g, MotionEvent.ACTION_DOWN, first.getLeft() + first.getWidth() / 2f, y);
        // Advancing one second keeps the press held long enough to start a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(g, MotionEvent.ACTION_MOVE, third.getLeft() + third.getWidth() / 2f, y);
        touch(g, MotionEvent.ACTION_UP, third.getLeft() + third.getWidth() / 2f, y);
        shadowOf(Looper.getMainLooper()).idle();

        // A drop swaps the two slots instead of shifting the ones between them. Unselect moves to
        // slot one, Select to slot three, and Select all stays put. The shown numbers belong to
        // the slot, not the item.
        assertEquals("unselect", keys(a).get(0));
        assertEquals("select_all", keys(a).get(1));
        assertEquals("select", keys(a).get(2));
        assertEquals("1", shown(g.getChildAt(0), R.id.toolbarNumTv));
        assertEquals("Unselect", shown(g.getChildAt(0), R.id.toolbarName));
        assertEquals("3", shown(g.getChildAt(2), R.id.toolbarNumTv));
        assertEquals("Select", shown(g.getChildAt(2), R.id.toolbarName));
    }

    @Test
    public void aDraggedItemHeldAtTheBottomEdgeScrollsTheGridUntilItLeaves() {
        prefs().edit().clear().commit();
        DraggableGridView g = grid(start());
        View first = g.getChildAt(0);
        float x = first.getLeft() + first.getWidth() / 2f;
        int top = first.getTop();
        // After a held press on the first row, the dragged item dips to 10 px above the bottom
        // edge and returns to the middle before any time passes. The first row keeping its top
        // shows that the brief dip did not scroll the grid.
        touch(g, MotionEvent.ACTION_DOWN, x, top + first.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(g, MotionEvent.ACTION_MOVE, x, g.getHeight() - 10);
        touch(g, MotionEvent.ACTION_MOVE, x, g.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(top, g.getChildAt(0).getTop());

        // Held near the bottom for a full second, the grid scrolls and the first visible position
        // moves past 0. UP then ends the drag.
        touch(g, MotionEvent.ACTION_MOVE, x, g.getHeight() - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(g.getFirstVisiblePosition() > 0);
        touch(g, MotionEvent.ACTION_UP, x, g.getHeight() - 10);
    }

    @Test
    public void okStoresOrderAndChecksAsJsonThatIsReadBack() {
        prefs().edit().clear().commit();
        ToolbarLocChangeActivity a = start();
        // onDrop(0, 2) swaps slots one and three the same way a drag does. The checkbox in slot
        // two is then toggled off before OK.
        a.onDrop(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        grid(a).getChildAt(1).findViewById(R.id.toolBarSelChk).performClick();
        a.findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // the editor's toolbar reads the stored JSON the same way
        String json = prefs().getString("extra_toolbar_order_json", "");
        // Stored order values start at 1, so the item in slot one saves order 1. Slot two,
        // select_all, was unchecked and slot three, select, stays checked.
        ToolbarConfig config = GsonProvider.getInstance().getGson().fromJson(json, ToolbarConfig.class);
        assertEquals(15, config.toolbarItems.size());
        assertEquals("unselect", config.toolbarItems.get(0).key);
        assertEquals(1, config.toolbarItems.get(0).order);
        assertFalse(config.toolbarItems.get(1).checked);
        assertTrue(config.toolbarItems.get(2).checked);

        // A fresh start reads the JSON back and restores both the order and the checkbox states.
        ToolbarLocChangeActivity again = start();
        assertEquals(keys(a), keys(again));
        assertFalse(((CheckBox) grid(again).getChildAt(1).findViewById(R.id.toolBarSelChk)).isChecked());
        assertTrue(((CheckBox) grid(again).getChildAt(0).findViewById(R.id.toolBarSelChk)).isChecked());
    }

    @Test
    public void storedItemsAreSortedByNumberAndUnknownKeysLeaveAGap() {
        // The seeded JSON lists the items out of order and includes one key, foo, that is not a
        // known tool.
        prefs().edit().putString("extra_toolbar_order_json", "{\"mToolbarData\":["
                + "{\"id\":3,\"keyStr\":\"undo\",\"name\":\"Undo\",\"mIsChecked\":false},"
                + "{\"id\":2,\"keyStr\":\"foo\",\"name\":\"Foo\",\"mIsChecked\":true},"
                + "{\"id\":1,\"keyStr\":\"select\",\"name\":\"Select\",\"mIsChecked\":true}]}").commit();
        ToolbarLocChangeActivity a = start();
        // Items come out sorted by id and the unknown key is dropped. undo keeps its stored number
        // 3, so numbering jumps from 1 to 3, and its stored unchecked state is kept.
        assertEquals(java.util.Arrays.asList("select", "undo"), keys(a));
        assertEquals("3", shown(grid(a).getChildAt(1), R.id.toolbarNumTv));
        assertFalse(((CheckBox) grid(a).getChildAt(1).findViewById(R.id.toolBarSelChk)).isChecked());
    }

    @Test
    public void resetBringsTheDefaultOrderBack() {
        prefs().edit().putString("extra_toolbar_order_json",
                "{\"mToolbarData\":[{\"id\":1,\"keyStr\":\"search\",\"mIsChecked\":true}]}").commit();
        ToolbarLocChangeActivity a = start();
        assertEquals(java.util.Arrays.asList("search"), keys(a));
        // Reset reports RESULT_OK and removes the stored JSON rather than writing defaults, so the
        // next start falls back to DEFAULT_KEYS.
        a.findViewById(R.id.resetBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNull(prefs().getString("extra_toolbar_order_json", null));
        assertEquals(java.util.Arrays.asList(DEFAULT_KEYS), keys(start()));
    }

    @Test
    public void cancelLeavesTheStoredValueAlone() {
        String json = "{\"mToolbarData\":[{\"id\":1,\"keyStr\":\"tab\",\"mIsChecked\":true}]}";
        prefs().edit().putString("extra_toolbar_order_json", json).commit();
        ToolbarLocChangeActivity a = start();
        // The checkbox is toggled, but cancel returns RESULT_CANCELED and the stored string is
        // still exactly what was seeded.
        grid(a).getChildAt(0).findViewById(R.id.toolBarSelChk).performClick();
        a.findViewById(R.id.cancelBtn).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(json, prefs().getString("extra_toolbar_order_json", null));
    }

    @Test
    public void withNoAdLoadedTheOwnBannerShows() {
        // With nothing stored beforehand, AdManager reports ads on and AdView's load reports
        // failure. The ad area stays visible with the AdView as its last child, and the app's own
        // banner image shows with a drawable.
        ToolbarLocChangeActivity a = start();
        LinearLayout adLayout = (LinearLayout) a.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertTrue(adLayout.getChildAt(adLayout.getChildCount() - 1) instanceof AdView);
        ImageView self = (ImageView) a.findViewById(R.id.selfAdIv);
        assertEquals(View.VISIBLE, self.getVisibility());
        assertNotNull(self.getDrawable());
    }
}
