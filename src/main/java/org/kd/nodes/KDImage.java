/*
 * Wraps an Android bitmap together with a size and a manual retain count, so that several users
 * can share one decoded image. The static factories go through the shared KDImageCache, so equal
 * keys hand back the same instance with its count raised. Each init call stores the bitmap and
 * adds one retain. release lowers the count, and once it drops below 1 it removes the image from
 * the cache and recycles the bitmap. The pixel accessors copy the current bitmap's pixels out as
 * ints, either as they are or with red and blue swapped.
 */
package org.kd.nodes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.IntBuffer;

import org.kd.types.CGSize;

public class KDImage {
	private Bitmap mBitmap;
	private int retains;
	private CGSize imageSize;

// [Class Methods] ---------------------------------------------------------

	// 创建以file image
	public static KDImage createImageWithFile(final String file) {
		return KDImageCache.sharedImageCache().addImage(file);
	}

	/**
	 * The key is null, so the cache neither looks this up nor stores it: each call wraps the given
	 * bitmap in a new image with count 1.
	 */
	public static KDImage createImageWithBitmap(final Bitmap bitmap) {
		return KDImageCache.sharedImageCache().addImage(bitmap, null);
	}

	public static KDImage createImageWithColor(final int w, final int h, final int color) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		// Keyed by colour and size; a cached image leaves the bitmap just built unused.
		KDImage image = KDImageCache.sharedImageCache().addImage(bitmap, color + "_" + w + "x" + h);
		if (image.getBitmap() != bitmap)
			bitmap.recycle();
		return image;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int retainCount() {
		return retains;
	}

	/**
	 * Every owner of a shared image must be paired with one release call, which is what lowers
	 * this count.
	 */
	public void retain() {
		retains++;
	}

// [Instance Methods] ---------------------------------------------------------
	public void initWithImage(final Bitmap image) {
		CGSize size = CGSize.make(image.getWidth(), image.getHeight());
		init(image, size);
	}

	// 初始image, 有更改尺寸的需求
	public void initWithImage(final Bitmap image, final CGSize size) {

		// The source is drawn at the origin onto a new bitmap of the target size. For example,
		// 100x80 into 64x64 keeps only the top-left 64x64, and a larger target leaves transparent
		// margins. The source is recycled, so the caller must not use it afterwards.
		Bitmap bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(image, 0, 0, new Paint());
		image.recycle();
		init(bitmap, size);
	}

	// 初始image, 单色构成
	public void initWithColor(final int color, final CGSize size) {
		Bitmap bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		init(bitmap, size);
	}

// [internal methods] ---------------------------------------------------------

	private void init(final Bitmap image, final CGSize size) {
		mBitmap = image;
		imageSize = CGSize.make(size.width, size.height);
		retain();
	}

	public CGSize getImageSize() {
		return imageSize;
	}

	/**
	 * This recycles the current bitmap and goes through init, which raises the retain count by one
	 * on each resize.
	 */
	public void setImageSize(final CGSize size) {
		Bitmap bitmap = Bitmap.createBitmap((int)size.width, (int)size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(mBitmap, 0, 0, new Paint());
		mBitmap.recycle();
		init(bitmap, size);
	}

	// 取得data array
	public int[] getARGBData() {
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();

		// Holds one int per pixel, row after row with a stride of w. Each int is packed ARGB, as
		// getPixels returns it.
		int[] imageData = new int[w * h];
		mBitmap.getPixels(imageData, 0, w, 0, 0, w, h);
		return imageData;
	}

	/**
	 * The caller supplies an array of at least w*h ints, with w and h no larger than the bitmap,
	 * so the buffer can be reused without allocating.
	 */
	public int[] getARGBData(int[] imageData, int w, int h) {
		mBitmap.getPixels(imageData, 0, w, 0, 0, w, h);
		return imageData;
	}

	public static int[] getARGBData(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		int[] imageData = new int[w * h];
		bitmap.getPixels(imageData, 0, w, 0, 0, w, h);
		return imageData;
	}

	public int[] getABGRData() {

		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();

		int[] imageData = new int[w * h];
		mBitmap.getPixels(imageData, 0, w, 0, 0, w, h);

		// swap red and blue bytes
		int a,r,g,b;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int argb = imageData[y * w + x];
				a = (argb >> 24) & 0xff;
				r = (argb >> 16) & 0xff;
				g = (argb >>  8) & 0xff;
				b = (argb >>  0) & 0xff;
				// Moves blue into the low byte and red into byte 2, so 0xFF112233 becomes
				// 0xFF332211 while alpha and green stay in place.
				imageData[y * w + x] = 
						(r << 0) | (g << 8) | (b << 16) | (a << 24);
			}
		}
		return imageData;
	}

	public IntBuffer getImageData() {
		IntBuffer buffer = null;
        if (getBitmap() != null) {
	        // Sized from the recorded imageSize rather than the bitmap; the two match after each
	        // init.
	        buffer = IntBuffer.allocate((int)imageSize.width * (int)imageSize.height);
	        getBitmap().copyPixelsToBuffer(buffer);
        }
        return buffer;
	}

	// release image
	public static void release(final KDImage image) {
		if (image != null) {
			image.retains--;
			// Only when the count falls below 1 is the image dropped from the cache and its bitmap
			// recycled. mBitmap is cleared only if the bitmap was not already recycled, and any
			// later call just keeps lowering the count.
			if (image.getBitmap() != null && image.retains < 1) {
				KDImageCache.sharedImageCache().removeImage(image);
				if (!image.getBitmap().isRecycled()) {
					image.getBitmap().recycle();
					image.mBitmap = null;
				}
			}
		}
	}

	public void release() {
		release(this);
	}
}
