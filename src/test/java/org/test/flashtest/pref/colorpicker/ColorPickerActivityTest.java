/*
 * Tests the colour picker activity. It is started with a key and an initial colour, and the
 * component fields show the colour's values. A tap on the colour ring picks a hue; a tap in the
 * centre finishes with RESULT_OK and returns the colour together with the key. A value typed into
 * a focused field is used in the result. Without the key the activity finishes before building its
 * views and sets no result.
 */
package org.test.flashtest.pref.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zipper.editor.R;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerActivityTest {
    /**
     * Sends one single-pointer touch at view coordinates through the normal dispatch path, then
     * recycles the event back to its pool.
     */
    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Blue as the start colour makes the blue field read 255 and the red and green fields 0, which
     * both tests rely on.
     */
    static ColorPickerActivity startWithBlue() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class)
                .putExtra("org.codein.filemanager.extra.KEY", "text")
                .putExtra("org.codein.filemanager.extra.COLOR", Color.BLUE);
        return Robolectric.buildActivity(ColorPickerActivity.class, start).setup().get();
    }

    @Test
    public void returnsThePickedColour() {
        ColorPickerActivity act = startWithBlue();
        View circle = act.findViewById(R.id.colorcircle);
        assertEquals("255", ((EditText) act.findViewById(R.id.bvalue)).getText().toString());
        // A tap on the ring right of the centre picks red; a tap in the centre selects it.
        touch(circle, MotionEvent.ACTION_DOWN, circle.getWidth() - 2, circle.getHeight() / 2f);
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() - 2, circle.getHeight() / 2f);
        // The red field reading 255 confirms the ring tap changed the colour before the centre tap
        // commits it.
        assertEquals("255", ((EditText) act.findViewById(R.id.rvalue)).getText().toString());
        touch(circle, MotionEvent.ACTION_DOWN, circle.getWidth() / 2f, circle.getHeight() / 2f);
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() / 2f, circle.getHeight() / 2f);
        // The centre tap both finishes the activity and sets the result; nothing else is clicked.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent result = shadowOf(act).getResultIntent();
        assertEquals(Color.RED, result.getIntExtra("org.codein.filemanager.extra.COLOR", 0));
        // The key passed in is echoed back so the caller can tell which setting the colour belongs
        // to.
        assertEquals("text", result.getStringExtra("org.codein.filemanager.extra.KEY"));
    }

    @Test
    public void aValueTypedOverOrBeforeAFieldsTextIsTaken() {
        ColorPickerActivity act = startWithBlue();
        EditText blue = (EditText) act.findViewById(R.id.bvalue);
        // Robolectric's activity reports as focused the view set here.
        shadowOf(act).setCurrentFocus(blue);
        // "255" becomes "28", then "1" is inserted in front, giving "128"; the result must reflect
        // edits made both over and before the existing text.
        blue.getText().replace(0, 3, "28");
        blue.getText().insert(0, "1");
        assertEquals("128", blue.getText().toString());
        View circle = act.findViewById(R.id.colorcircle);
        touch(circle, MotionEvent.ACTION_DOWN, circle.getWidth() / 2f, circle.getHeight() / 2f);
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() / 2f, circle.getHeight() / 2f);
        // Red and green stay 0 from the blue start colour, so the typed 128 gives rgb(0, 0, 128).
        assertEquals(Color.rgb(0, 0, 128), shadowOf(act).getResultIntent().getIntExtra("org.codein.filemanager.extra.COLOR", 0));
    }

    @Test
    public void finishesAtOnceWithoutItsKey() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class)
                .putExtra("org.codein.filemanager.extra.COLOR", Color.BLUE);
        // Only the COLOR extra is given; the missing KEY makes the activity finish during
        // creation.
        ColorPickerActivity act = Robolectric.buildActivity(ColorPickerActivity.class, start).setup().get();
        assertTrue(act.isFinishing());
        // colorCircle stays null because the views are never set up.
        assertNull(act.colorCircle);
        assertNull(shadowOf(act).getResultIntent());
    }
}
