/*
 * Acts as both the article view's image loader and its drawer. load decodes a named asset, scales
 * it from its pixel size by the display density and wraps it in BitmapImage. drawImage paints such
 * an image at a given opacity, so the two work as a pair: drawImage expects images that load made.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;

import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.text.Image;
import com.fenlerel.text.ResourceLoader;

import java.io.InputStream;

/**
 * Loads the images that an article names from the app's assets, at the display's density, and
 * draws them.
 */
public class ArticleImageHelper implements ResourceLoader, ArticleView.ImageDrawer {
    private final Activity activity;
    private final float density;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    static class BitmapImage implements Image {
        final Bitmap bitmap;

        BitmapImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public int getWidth() {
            return bitmap.getWidth();
        }

        @Override
        public int getHeight() {
            return bitmap.getHeight();
        }
    }

    public ArticleImageHelper(Activity activity, Display display) {
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The density is read once here, and every later load scales by it.
        density = metrics.density;
    }

    @Override
    public Image load(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Example: at density 1.5, a 40x20 asset becomes 60x30, and a 15-pixel side becomes 23
            // after 22.5 is rounded.
            return new BitmapImage(Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * density),
                    Math.round(bitmap.getHeight() * density), true));
        }
    }

    @Override
    public void drawImage(Canvas canvas, int x, int y, Image image, float alpha) {
        // Alpha runs from 0 to 1, so 0.5 gives 128 after 127.5 is rounded. The shared paint keeps
        // the last alpha it was given, so alpha is set before every draw.
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(((BitmapImage) image).bitmap, x, y, paint);
    }
}
