/*
 * Drives the toolbar reordering screen end to end under Robolectric: it builds the activity,
 * checks that the strip holds 14 numbered tool rows, then long-presses the first row, drags it
 * onto the third and confirms with OK. The single test checks the visible rows, the activity's
 * result code and the order string saved to the activity's preferences. Touches go to the scroll
 * strip rather than to the rows, so the strip's own drag handling is what moves them.
 */
package joa.zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import joa.zipper.editor.control.MyHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarChangeLocActivityTest {

    /**
     * Builds a single-pointer event whose down time and event time are the same moment, with no
     * meta state. It sends the event through the normal dispatch path and then returns it to the
     * pool with recycle.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void startedDirectlyItShowsToolsAndOkAfterADragStoresTheNewOrder() {
        ToolbarChangeLocActivity a = Robolectric.buildActivity(ToolbarChangeLocActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MyHorizontalScrollView strip = (MyHorizontalScrollView) a.findViewById(R.id.horizontalScrollView);
        ViewGroup items = (ViewGroup) a.findViewById(R.id.horizontalScrollViewLayout);
        assertEquals(14, items.getChildCount());
        View first = items.getChildAt(0);
        assertEquals("1", ((TextView) first.findViewById(R.id.numberId)).getText().toString());
        assertEquals("Sel", ((TextView) first.findViewById(R.id.nameTv)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.thumbImg)).getDrawable());

        // the strip finds its items on its first draw
        strip.draw(new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888)));
        float y = strip.getHeight() / 2f;
        View third = items.getChildAt(2);
        // Each x is five pixels inside a row's left edge so that the point lands on that row, and
        // y is the strip's vertical middle.
        touch(strip, MotionEvent.ACTION_DOWN, first.getLeft() + 5, y);
        // Advancing the main looper's clock by 1100 ms lets the hold count as a long press; the
        // lock icon becoming visible shows that drag mode has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lockIv).getVisibility());
        touch(strip, MotionEvent.ACTION_MOVE, third.getLeft() + 5, y);
        touch(strip, MotionEvent.ACTION_UP, third.getLeft() + 5, y);
        // After the drop, the moved "Sel" row sits at index 2 and shows the number "3", so the
        // numbers follow position rather than the tool.
        assertEquals("Sel", ((TextView) items.getChildAt(2).findViewById(R.id.nameTv)).getText().toString());
        assertEquals("3", ((TextView) items.getChildAt(2).findViewById(R.id.numberId)).getText().toString());

        a.findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The stored order is the 14 tool keys joined by '#', one per strip row, with "select" now
        // in third place after the drag.
        assertEquals("select_all#unselect#select#undo#redo#save#saveas#copy#cut#paste#close#open#tab#enter",
                a.getSharedPreferences("ToolbarChangeLocActivity", Context.MODE_PRIVATE)
                        .getString("extra_toolbar_order", null));
    }
}
