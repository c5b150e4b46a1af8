/*
 * Gathers drawing and text helpers on top of SGView for the game screens. The child helpers keep
 * subviews ordered by tag. The drawing helpers turn a view or an image into an Android bitmap,
 * blur it with two boxBlur passes, or write it where the image cache finds it. The static text
 * helpers all build their Paint through textPaint, so measuring, truncation and wrapping agree on
 * widths. Apart from the children, nothing is kept between calls.
 */
package com.cynerex.steinsgate.otherclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDImageCache;
import org.kd.nodes.KDNode;
import org.kd.types.CGSize;

/**
 * A plain view with the drawing and text helpers the game screens share: children kept in tag
 * order, text measuring, wrapping and truncation, image blur and screen capture files.
 */
public class UIViewDraw extends SGView {

	/**
	 * Extension and key of the screen files that KDImageCache reads back from kdMacros.SAVE_PATH.
	 */
	private static final String SAVE_EXT = ".sdt";
	private static final int SAVE_KEY = 100;
	private static final int SAVE_KEY_LENGTH = 100;

	private static final String ELLIPSIS = "...";

	//// ----------------- children ---------------------

	/**
	 * Inserts the view among the children sorted by ascending tag, after any child with the same
	 * tag, so the tag works as draw priority. A view that is already a child is moved.
	 */
	public void insertSubviewWithTag(KDView view) {
		// The view is detached first, so the scan below does not count it and it ends up in the
		// list only once.
		view.removeFromParentAndCleanup(false);
		List<KDNode> children = getChildren();
		if (children != null) {
			int tag = view.getTag();
			// Example: children with tags 1, 3, 3, 5 and a new view with tag 3. The first greater
			// tag is 5, at index 3, so the view goes there, giving 1, 3, 3, 3, 5. With no greater
			// tag, or no children at all, the view is appended.
			for (int i = 0; i < children.size(); i++) {
				if (children.get(i).getTag() > tag) {
					insertSubview(view, i);
					return;
				}
			}
		}
		addSubview(view);
	}

	/**
	 * Removes every child, stopping their actions and schedules.
	 */
	public void clearAllSubView() {
		removeAllChildren(true);
	}

	public void setHeight(float height) {
		// Only the height changes; the width is kept.
		setContentSize(getContentSize().width, height);
	}

	public float height() {
		return getContentSize().height;
	}

	//// ----------------- drawing ---------------------

	/**
	 * This view's own drawing in a new bitmap of its size in device pixels. Views that show more
	 * (PhoneView) override it.
	 */
	public Bitmap capture() {
		// Each side is at least 1 pixel, because Bitmap.createBitmap rejects a zero width or
		// height, which an empty view would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, KDDirector.lp2px(getContentSize().width)),
				Math.max(1, KDDirector.lp2px(getContentSize().height)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(canvas);
		return bitmap;
	}

	public void drawImage(Canvas canvas, KDImage image, int x, int y) {
		if (image == null || image.getBitmap() == null) {
			return;
		}
		// The bitmap is drawn at its own size. FILTER_BITMAP_FLAG smooths it when the canvas is
		// scaled.
		canvas.drawBitmap(image.getBitmap(), x, y, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	/**
	 * A blurred copy of the image: a box blur of the given radius in pixels, run horizontally and
	 * then vertically. The image passed in is left as it is; radius 0 or less gives a plain copy.
	 */
	public KDImage imageWithBlur(KDImage image, int radius) {
		if (image == null || image.getBitmap() == null) {
			// A missing image or bitmap is returned as passed, not as a copy.
			return image;
		}
		Bitmap src = image.getBitmap();
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w * h];
		// Pixels are read row by row with stride w, so pixel (x, y) sits at y * w + x. boxBlur
		// relies on that layout.
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		if (radius > 0) {
			int[] temp = new int[w * h];
			// The horizontal pass writes into temp and the vertical pass writes back into pixels,
			// so two buffers serve both passes and the result ends in pixels.
			boxBlur(pixels, temp, w, h, radius, true);
			boxBlur(temp, pixels, w, h, radius, false);
		}
		// The result is always a new ARGB_8888 bitmap, whatever config the source had.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(pixels, 0, w, 0, 0, w, h);
		return KDImage.createImageWithBitmap(result);
	}

	/**
	 * One pass of a box blur over rows (horizontal) or columns, with edge pixels repeated. Each
	 * output pixel is the mean of the 2 * radius + 1 pixels around it, per ARGB channel.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
		// For rows, a line is w pixels one index apart. For columns, it is h pixels w apart,
		// starting at index line.
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			int a = 0, r = 0, g = 0, b = 0;
			// The window is primed with pixels -radius..radius, clamped, so an edge pixel counts
			// several times. Example with radius 1 and a row 10, 20, 31: the first sum is 10 + 10
			// + 20 = 40, and pixel 0 gets 40 / 3 = 13. Sliding then gives 40 - 10 + 31 = 61 (pixel
			// 1 gets 20) and 61 - 10 + 31 = 82 (pixel 2 gets 27).
			for (int k = -radius; k <= radius; k++) {
				int c = in[base + clamp(k, length) * step];
				// The unsigned shift keeps alpha within 0..255; a signed shift would turn a set
				// top bit negative.
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int i = 0; i < length; i++) {
				// Integer division rounds each mean down, so every channel stays within 0..255 and
				// the shifted fields cannot overlap.
				out[base + i * step] = ((a / window) << 24) | ((r / window) << 16)
						| ((g / window) << 8) | (b / window);
				// After pixel i is written, the window slides one step: pixel i - radius leaves
				// and pixel i + radius + 1 enters. Each pixel therefore costs the same work
				// whatever the radius.
				int cOut = in[base + clamp(i - radius, length) * step];
				int cIn = in[base + clamp(i + radius + 1, length) * step];
				a += (cIn >>> 24) - (cOut >>> 24);
				r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
				g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
				b += (cIn & 0xff) - (cOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		// Any index outside 0..length - 1 maps to the nearest edge. For example, with length 4, -2
		// becomes 0 and 5 becomes 3.
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}

	/**
	 * Saves a screen capture as kdMacros.SAVE_PATH + name + ".sdt", in the form KDImageCache
	 * reads such files back (a PNG whose first 100 bytes are XORed with 100), so that an image
	 * named name, e.g. "SCREEN", shows this capture.
	 */
	public void printScreen(String name, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] data = stream.toByteArray();
		// Only the leading bytes are XORed. Data shorter than SAVE_KEY_LENGTH is covered in full,
		// and the rest of a longer PNG is written unchanged.
		for (int i = 0; i < SAVE_KEY_LENGTH && i < data.length; i++) {
			data[i] = (byte) (data[i] ^ SAVE_KEY);
		}
		// FileOutputStream does not create missing folders, so the save folder is made before the
		// file is opened.
		kdMacros.CREATE_DIRECTORY(kdMacros.SAVE_PATH);
		try {
			FileOutputStream fos = new FileOutputStream(kdMacros.SAVE_PATH + name + SAVE_EXT);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			// A failed write is only logged, so the caller gets no error. The cache entry below is
			// still removed.
			kdMacros.KDLOGERROR(kdMacros.LOG_TAG, "printScreen " + name + ": " + e);
		}
		// A cached image under that name would hide the new file.
		KDImageCache.sharedImageCache().removeImage(name);
	}

	//// ----------------- text ---------------------

	private static Paint textPaint(String fontName, int fontSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Typeface.create falls back to the default family for a name it does not know.
		paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		// fontSize goes to setTextSize unchanged, in pixel units, so every helper here measures in
		// the same units.
		paint.setTextSize(fontSize);
		return paint;
	}

	/**
	 * Width and height the text takes on one line in the given font: the advance width, and the
	 * font's line height (descent - ascent), rounded up.
	 */
	public static CGSize getStringSize(String text, String fontName, int fontSize) {
		Paint paint = textPaint(fontName, fontSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// A null text measures 0 wide but still gets the full line height.
		float width = (text == null) ? 0 : paint.measureText(text);
		// Example: an advance of 37.2 with ascent -14.8 and descent 3.9 gives a size of 38 by 19.
		return CGSize.make((float) Math.ceil(width), (float) Math.ceil(fm.descent - fm.ascent));
	}

	/**
	 * The text cut to fit size.width on one line. lineBreakMode "UILineBreakModeMiddleTruncation",
	 * "UILineBreakModeHeadTruncation" or "UILineBreakModeTailTruncation" puts "..." where text was
	 * left out (middle, start, end); any other mode just clips the end.
	 */
	public static String truncateToSize(String text, CGSize size, String fontName, int fontSize,
			String lineBreakMode) {
		if (text == null) {
			return "";
		}
		Paint paint = textPaint(fontName, fontSize);
		// A text that already fits is returned unchanged, with no "...".
		if (paint.measureText(text) <= size.width) {
			return text;
		}
		int len = text.length();
		if ("UILineBreakModeMiddleTruncation".equals(lineBreakMode)) {
			// Drop characters from the middle, one side and then the other, until it fits.
			int head = (len + 1) / 2;
			int tail = len / 2;
			String result = ELLIPSIS;
			while (head + tail > 0) {
				if (head >= tail) {
					head--;
				} else {
					tail--;
				}
				result = text.substring(0, head) + ELLIPSIS + text.substring(len - tail);
				if (paint.measureText(result) <= size.width) {
					break;
				}
			}
			return result;
		}
		if ("UILineBreakModeHeadTruncation".equals(lineBreakMode)) {
			// start begins at 1, so at least one leading character is dropped. When even "..."
			// plus the last character is too wide, only "..." comes back.
			for (int start = 1; start < len; start++) {
				String result = ELLIPSIS + text.substring(start);
				if (paint.measureText(result) <= size.width) {
					return result;
				}
			}
			return ELLIPSIS;
		}
		boolean tailMode = "UILineBreakModeTailTruncation".equals(lineBreakMode);
		// end counts down from len - 1, so the longest prefix that fits is taken. Example:
		// "abcdef" with room for "abc..." gives "abc...". If no single character fits, tail mode
		// returns "..." and every other mode returns "".
		for (int end = len - 1; end > 0; end--) {
			String result = tailMode ? text.substring(0, end) + ELLIPSIS : text.substring(0, end);
			if (paint.measureText(result) <= size.width) {
				return result;
			}
		}
		return tailMode ? ELLIPSIS : "";
	}

	/**
	 * Breaks the text into lines no wider than width, character by character (the text has no
	 * spaces to break at); a newline always starts a new line. Each line keeps at least one
	 * character. An empty text gives no lines.
	 */
	public static Vector<String> wrapText(String text, int width, String fontName, int fontSize) {
		Vector<String> lines = new Vector<String>();
		if (text == null || text.length() == 0) {
			return lines;
		}
		Paint paint = textPaint(fontName, fontSize);
		// The -1 limit keeps empty trailing pieces, so "a\n" gives the lines "a" and "", and blank
		// lines survive.
		String[] paragraphs = text.split("\n", -1);
		for (String paragraph : paragraphs) {
			// A "\r" left over from a "\r\n" pair is removed, so it is neither measured nor shown.
			if (paragraph.endsWith("\r")) {
				paragraph = paragraph.substring(0, paragraph.length() - 1);
			}
			if (paragraph.length() == 0) {
				lines.add("");
				continue;
			}
			int start = 0;
			while (start < paragraph.length()) {
				// breakText measures forward from start and returns how many characters fit in
				// width.
				int count = paint.breakText(paragraph, start, paragraph.length(), true, width, null);
				// A width too narrow for even one character gives 0. Forcing 1 makes start always
				// advance, so the loop ends.
				if (count <= 0) {
					count = 1;
				}
				lines.add(paragraph.substring(start, start + count));
				start += count;
			}
		}
		return lines;
	}

	/**
	 * The text with length characters from location replaced by replacement.
	 */
	public static String stringByReplacingCharactersInRange(String text, int location, int length,
			String replacement) {
		// location and location + length must lie within 0..text.length(), or substring throws
		// StringIndexOutOfBoundsException. Example: "abcdef", 1, 2, "X" gives "aXdef".
		return text.substring(0, location) + replacement + text.substring(location + length);
	}
}
