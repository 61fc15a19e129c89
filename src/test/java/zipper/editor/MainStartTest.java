/*
 * Checks, under Robolectric, that Main comes up after a full setup with its editText present,
 * visible and empty, and that BuildInfo reports the app's package name.
 */
package zipper.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @Test
    public void startsWithAnEmptyEditor() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.editText);
        assertEquals(View.VISIBLE, main.editText.getVisibility());
        assertEquals("", main.editText.getText().toString());
        assertEquals("zipper.editor", BuildInfo.packageName);
    }
}
