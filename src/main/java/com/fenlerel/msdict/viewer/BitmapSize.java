/*
 * Reports a bitmap's size through the Sized interface, using this instance's bitmap first, then
 * the static shared bitmap, and zero when neither is set.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.text.Sized;

public class BitmapSize implements Sized {

	public Bitmap bitmap;
	/**
	 * Static fallback used by every instance whose own bitmap is null, so setting it changes the
	 * size reported by all such instances at once.
	 */
	public static Bitmap sharedBitmap = null;
	
	public BitmapSize() {
		bitmap = null;
	}
	
	public BitmapSize(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	@Override
	public int getHeight() {
		return bitmap != null ? bitmap.getHeight() 
				: sharedBitmap != null ? sharedBitmap.getHeight()
				: 0;
	}
	
	@Override
	public int getWidth() {
		return bitmap != null ? bitmap.getWidth() 
				: sharedBitmap != null ? sharedBitmap.getWidth()
				: 0;
	}
	
}
