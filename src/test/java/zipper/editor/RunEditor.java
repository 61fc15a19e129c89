/*
 * Launches Main inside Robolectric with native graphics and lets the main looper run for about two
 * seconds. It can open a file named by the editor.file system property. It then prints the visible
 * view tree as text and renders the window's decor view into a PNG named by editor.png. The JUnit
 * method is only an entry point and asserts nothing.
 */
package zipper.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the editor in its host (Robolectric), not a test: run it with
 * mvn -q test -Dtest=RunEditor [-Deditor.file=/path/to/file.txt] [-Deditor.png=target/screen.png]
 * It prints what the screen shows and writes a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunEditor {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String path = System.getProperty("editor.file");
        // An empty property counts as absent and leaves the plain ACTION_MAIN intent. With a path,
        // the activity gets ACTION_VIEW with a file URI built from the absolute path, so a
        // relative path resolves against the working directory.
        if (path != null && path.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // 100 rounds of a 20 ms sleep plus a looper idle, about two seconds, so tasks posted to
        // the main thread during loading have run before the dump.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        View root = main.getWindow().getDecorView();
        System.out.println("title: " + main.getTitle());
        print(root);
        // The bitmap takes the decor view's laid-out size and relies on the class's NATIVE
        // graphics mode to draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Defaults to target/screen.png. FileOutputStream fails if the parent directory does not
        // exist.
        String png = System.getProperty("editor.png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    /**
     * Depth-first walk. Returning early on a view that is not VISIBLE also skips its whole
     * subtree, because the child loop comes after the check.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is itself a TextView, and its text prints even when
        // empty. Other TextViews print only when they have text, labelled button when clickable. A
        // clickable view with no text falls back to its content description.
        if (view instanceof EditText) {
            System.out.println("editor text:\n" + ((EditText) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view.isClickable() ? "button: " : "text: ") + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println("button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
