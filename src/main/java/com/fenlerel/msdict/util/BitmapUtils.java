/*
 * Renders a drawable into a fresh ARGB bitmap, as AdAvailability does for ad icons at 100 by 100.
 */
package com.fenlerel.msdict.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapUtils {

    /**
     * Draws the drawable into a new bitmap of the given size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        // Sizes below 1 become 1, because a bitmap needs positive dimensions.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole bitmap, so the drawable is stretched to fill it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
