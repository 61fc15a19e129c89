package org.test.flashtest.util;

import android.graphics.Bitmap;

public class MemoryUtils {

    /**
     * Asks the VM to collect what it can, after an OutOfMemoryError.
     */
    public static void releaseMemory() {
        System.gc();
    }

    /**
     * Scales the bitmap to the given height, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int height) {
        if (bitmap == null || bitmap.getHeight() == height)
            return bitmap;
        int width = Math.max(1, bitmap.getWidth() * height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
