/*
 * Draws one background layer of the game screen. Scripts store position, priority, alpha, rule
 * number and picture name in engine variables; loadBG and loadMaskImage load the pictures, and
 * drawBG reads the variables, places the layer and asks the display to show or hide it with a
 * fade. When a shown picture is replaced, the old one is kept in m_imgOld while the scheduled
 * stepReveal moves m_fReveal from 0 to 1. draw paints the old picture and then the new one, either
 * with its alpha scaled by m_fReveal or masked through the rule picture. The picture fields and
 * the reveal state are read and written under the object's lock, which draw also takes.
 */
package com.cynerex.steinsgate.gameclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.util.List;

import org.kd.actions.base.KDAction;
import org.kd.actions.interval.KDJumpTo;
import org.kd.layers.KDImageView;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDNode;
import org.kd.types.CGPoint;

/**
 * One of the eight background buffers of the game layer. Its state lives in engine variables
 * (2400 + 20 * index: 0/1 position, 8 priority, 13 alpha, 14 transition rule, 16 picture name;
 * 1200 + 10 * index: 0/1 position offsets) and flag 2400 + index (shown); drawBG applies them.
 * Positions are in the scripts' 1280x720 space, drawn at 800x450.
 * <p>
 * A new picture replaces the shown one with a cross fade, revealed through the transition rule
 * picture when one is loaded. While the buffer is the capture layer it also holds the layers at
 * or below the capture priority as children (insertSubviewWithTag), drawn over its picture.
 */
public class BGLayer extends KDImageView {

	/**
	 * 0.625: script x 640 becomes 400, the centre of the 800-wide area.
	 */
	static final float POS_SCALE = 800.0f / 1280.0f;
	static final String REDRAW_KEY = "redrawGLContent";
	private static final float AREA_W = 800;
	private static final float AREA_H = 450;

	private static final int VAR_BG = 2400;
	private static final int VAR_BG_OFS = 1200;
	private static final int FLAG_DISP = 2400;
	private static final int SLOT_POSX = 0;
	private static final int SLOT_POSY = 1;
	private static final int SLOT_PRI = 8;
	private static final int SLOT_ALPHA = 13;
	private static final int SLOT_RULE = 14;
	private static final int SLOT_IMAGE = 16;

	/**
	 * Separate tags let a fade and a shake be stopped one without the other.
	 */
	private static final int FADE_TAG = 0x4246;
	private static final int SHAKE_TAG = 0x4253;
	// Width of the soft edge of a rule transition, in rule grey levels
	private static final float RULE_SOFT = 32.0f;

	public KDImage imageBuffer;

	private GameEngine m_pEngine;
	private int m_nBGIndex;
	// picture being replaced during a cross fade
	private KDImage m_imgOld;
	private KDImage m_imgRule;
	// 0..1: how far the current picture shows over the old one
	private float m_fReveal = 1.0f;
	private float m_fRevealFrom;
	private float m_fRevealTo;
	private float m_fRevealTime;
	private float m_fRevealElapsed;
	private boolean m_bRevealing;
	/**
	 * The place drawBG last computed; a shake jumps around it, and stopAnimating returns the layer
	 * to it.
	 */
	private final CGPoint m_ptHome = CGPoint.zero();
	private final Paint m_paintRule = new Paint();

	public void initWithEngine(GameEngine pEngine, int nIndex) {
		m_pEngine = pEngine;
		setBGIndex(nIndex);
		setFrame(0, 0, AREA_W, AREA_H);
		setClipsToBound(false);
		m_paintRule.setFilterBitmap(true);
		// DST_IN keeps what is already drawn only as far as the rule draw has alpha, which is how
		// drawThroughRule masks the picture.
		m_paintRule.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	public void setBGIndex(int nIndex) {
		m_nBGIndex = nIndex;
		setValue("debugInfo", String.format("BG%d", nIndex + 1));
	}

	private int var(int slot) {
		// Reads this buffer's slot; for buffer 2 (index 1) the priority slot is 2400 + 8 + 20 =
		// 2428, per the layout in the class comment.
		return GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(VAR_BG + slot, 20, m_nBGIndex));
	}

	private float position(int slot) {
		float pos = GlobalMacro.ObjectToFloat(m_pEngine.VAR_INT_VALUE(VAR_BG + slot, 20, m_nBGIndex));
		float ofs = GlobalMacro.ObjectToFloat(m_pEngine.VAR_INT_VALUE(VAR_BG_OFS + slot, 10, m_nBGIndex));
		// Example: position 640 with offset -40 gives (640 - 40) * 0.625 = 375 drawn pixels.
		return (pos + ofs) * POS_SCALE;
	}

	private static KDImage loadImage(String name) {
		if (name == null || name.length() == 0 || name.equals("NONE")) {
			return null;
		}
		KDImage image = KDImage.createImageWithFile(name);
		// A file that yields no bitmap is released and reported as null, so callers only have to
		// check for null.
		if (image != null && image.getBitmap() == null) {
			KDImage.release(image);
			image = null;
		}
		return image;
	}

	/**
	 * Loads the picture and records its name in variable 2416 + 20 * index; it shows at the next
	 * drawBG. "NONE" or an empty name clears it.
	 */
	public void loadBG(String strImage) {
		String name = (strImage == null) ? "NONE" : strImage.trim();
		// The name is recorded before loading, so the variable keeps it even when the file can't
		// be loaded.
		m_pEngine.setVarForKey(VAR_BG + SLOT_IMAGE + 20 * m_nBGIndex, name);
		KDImage image = loadImage(name);
		// The swap takes the same lock as renderContent, which reads imageBuffer. The shown
		// picture was retained separately there, so releasing the buffer here does not drop what
		// is on screen.
		synchronized (this) {
			KDImage.release(imageBuffer);
			imageBuffer = image;
		}
	}

	/**
	 * Loads the transition rule picture "mask%02d" numbered by variable 2414 + 20 * index; 0 means
	 * plain cross fades.
	 */
	public void loadMaskImage() {
		int nRule = var(SLOT_RULE);
		// Rule 3 loads "mask03"; rule 0 or below clears the rule, so reveals become plain cross
		// fades.
		KDImage image = (nRule > 0) ? loadImage(String.format("mask%02d", nRule)) : null;
		synchronized (this) {
			KDImage.release(m_imgRule);
			m_imgRule = image;
		}
	}

	/**
	 * Applies the engine's state for this buffer, fading over fadeTime frames (60 a second).
	 */
	public void drawBG(int fadeTime) {
		setValue(REDRAW_KEY, Integer.valueOf(0));
		// Frames at 60 a second: 30 frames give a 0.5 second fade.
		float fade = (fadeTime > 0) ? fadeTime / 60.0f : 0;
		// Stops a fade still running, so the show or hide below starts from the current opacity.
		stopAction(FADE_TAG);

		// With the flag off the layer only fades away; its picture and position stay as they were.
		if (!m_pEngine.FLAG(FLAG_DISP + m_nBGIndex)) {
			m_pEngine.m_pDisplay.hideLayer(this, fade, FADE_TAG);
			return;
		}

		// A shake is stopped before placing the layer; otherwise the jump would keep moving around
		// the old home.
		stopAction(SHAKE_TAG);
		m_ptHome.set(position(SLOT_POSX), position(SLOT_POSY));
		setPosition(m_ptHome);

		// A layer not yet shown switches its picture without a cross fade; it appears through
		// showLayer's fade instead.
		boolean bNew = (getParent() == null);
		renderContent(bNew ? 0 : fadeTime);

		// The alpha variable is clamped before use, e.g. 300 becomes 255.
		m_pEngine.m_pDisplay.showLayer(this, var(SLOT_PRI), fade, GlobalMacro.checkOpacity(var(SLOT_ALPHA)), FADE_TAG);
	}

	public void fadeOutDidStop() {
		// Removes the layer only if the flag is still off, so a show issued during the fade-out
		// keeps it.
		if (!m_pEngine.FLAG(FLAG_DISP + m_nBGIndex)) {
			removeFromParentAndCleanup(false);
		}
	}

	/**
	 * Shows imageBuffer; a shown picture it replaces fades out over fadeTime frames.
	 */
	public void renderContent(int fadeTime) {
		synchronized (this) {
			KDImage image = imageBuffer;
			KDImage current = getImage();
			// When the same picture is already shown nothing happens, and a running reveal goes
			// on.
			if (image == current) {
				return;
			}
			// Any running reveal ends first and drops its older picture, so at most one replaced
			// picture is kept.
			finishReveal();
			// Cross fades only from a drawn, visible picture that is fully revealed. After
			// bgFadeSub(0) the reveal ends at 0, so a new picture then shows at once at full
			// strength.
			if (fadeTime > 0 && current != null && current.getBitmap() != null
					&& getParent() != null && getOpacity() > 0 && m_fReveal >= 1.0f) {
				// Retained because setImage below replaces it; finishReveal releases it when the
				// reveal ends.
				current.retain();
				m_imgOld = current;
				startReveal(0, 1, fadeTime / 60.0f);
			} else {
				m_fReveal = 1.0f;
			}
			if (image != null) {
				// Retained for the layer itself, because imageBuffer holds its own reference that
				// loadBG may release.
				image.retain();
			}
			setImage(image);
			if (image != null) {
				setContentSize(image.getImageSize());
			} else {
				// With no picture the layer keeps the full 800x450 size.
				setContentSize(AREA_W, AREA_H);
			}
		}
	}

	/**
	 * type 1 fades the picture in, 0 out, over fadeTime frames; the layer itself stays.
	 */
	public void bgFadeSub(int type, int fadeTime) {
		synchronized (this) {
			finishReveal();
			float target = (type == 1) ? 1.0f : 0.0f;
			// A fade in always starts from 0; a fade out starts from the current level, e.g. 0.5
			// falls to 0 over the given time.
			float from = (type == 1) ? 0.0f : m_fReveal;
			if (fadeTime > 0) {
				startReveal(from, target, fadeTime / 60.0f);
			} else {
				m_fReveal = target;
			}
		}
	}

	private void startReveal(float from, float to, float time) {
		m_fReveal = from;
		m_fRevealFrom = from;
		m_fRevealTo = to;
		m_fRevealTime = time;
		m_fRevealElapsed = 0;
		m_bRevealing = true;
		// stepReveal then runs each frame with the elapsed time until t reaches 1.
		schedule("stepReveal");
	}

	public void stepReveal(float dt) {
		synchronized (this) {
			m_fRevealElapsed += dt;
			// Example: a 0.5 s reveal from 0 to 1 that is 0.25 s in gives t 0.5 and reveal 0.5.
			// The time is above 0 here because every caller checks fadeTime > 0.
			float t = Math.min(1.0f, m_fRevealElapsed / m_fRevealTime);
			m_fReveal = m_fRevealFrom + (m_fRevealTo - m_fRevealFrom) * t;
			if (t >= 1.0f) {
				finishReveal();
			}
		}
	}

	// Ends a running reveal at its end value and drops the replaced picture
	private void finishReveal() {
		if (m_bRevealing) {
			unschedule("stepReveal");
			// Ending at the target means a stopped reveal never leaves a half-shown picture.
			m_fReveal = m_fRevealTo;
			m_bRevealing = false;
		}
		if (m_imgOld != null) {
			KDImage.release(m_imgOld);
			m_imgOld = null;
		}
	}

	public void shakeBG() {
		// Shakes only a layer that is placed and visible.
		if (getParent() == null || !getVisible()) {
			return;
		}
		stopAction(SHAKE_TAG);
		setPosition(m_ptHome);
		// The jump ends on m_ptHome, so after shaking the layer is back where drawBG put it.
		KDAction action = KDJumpTo.action(0.6f, m_ptHome, 5, 10);
		action.setTag(SHAKE_TAG);
		runAction(action);
	}

	@Override
	public void stopAnimating() {
		super.stopAnimating();
		stopAction(FADE_TAG);
		stopAction(SHAKE_TAG);
		setPosition(m_ptHome);
		synchronized (this) {
			finishReveal();
		}
	}

	/**
	 * Back to an empty, unplaced buffer.
	 */
	public void resetBGLayer() {
		// Stops fades and shakes before the pictures are dropped.
		stopAllActions();
		synchronized (this) {
			finishReveal();
			KDImage.release(imageBuffer);
			imageBuffer = null;
			KDImage.release(m_imgRule);
			m_imgRule = null;
			m_fReveal = 1.0f;
			setImage(null);
		}
		setContentSize(AREA_W, AREA_H);
		setScale(1.0f);
		setRotation(0);
		setOpacity(255);
		setVisible(true);
		m_ptHome.set(0, 0);
		setPosition(0, 0);
		setValue(REDRAW_KEY, Integer.valueOf(0));
	}

	/**
	 * Adds a layer among the children so they stay sorted by tag (equal tags go after).
	 */
	public void insertSubviewWithTag(KDView view) {
		// A layer can't be made its own child.
		if (view == this) {
			return;
		}
		// Detaching first moves a layer that is already a child instead of adding it twice.
		view.removeFromParentAndCleanup(false);
		List<KDNode> children = getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				// Inserts before the first child with a larger tag; equal tags go after. Example:
				// for tags 1, 3, 3, 5, a new 3 goes before the 5.
				if (children.get(i).getTag() > view.getTag()) {
					insertSubview(view, i);
					return;
				}
			}
		}
		addSubview(view);
	}

	private static Bitmap bitmapOf(KDImage image) {
		if (image == null) {
			return null;
		}
		Bitmap bitmap = image.getBitmap();
		// Recycled bitmaps count as missing, so draw skips them instead of drawing a recycled
		// bitmap, which Android refuses.
		return (bitmap == null || bitmap.isRecycled()) ? null : bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		synchronized (this) {
			canvas.save();
			int alpha = setDrawOption(canvas);
			// At alpha 0 nothing is drawn.
			if (alpha > 0) {
				paint_.setFilterBitmap(true);
				Bitmap old = bitmapOf(m_imgOld);
				Bitmap current = bitmapOf(getImage());
				// The old picture is drawn at the full layer alpha beneath the new one, which
				// fades in over it.
				if (old != null) {
					paint_.setAlpha(alpha);
					canvas.drawBitmap(old, 0, 0, paint_);
				}
				if (current != null && m_fReveal > 0) {
					Bitmap rule = bitmapOf(m_imgRule);
					// The rule is used only mid-reveal; at 1 the plain path draws the whole
					// picture.
					if (rule != null && m_fReveal < 1.0f) {
						drawThroughRule(canvas, current, rule, alpha);
					} else {
						// Example: layer alpha 255 and reveal 0.4 give alpha 102.
						paint_.setAlpha((int) (alpha * m_fReveal));
						canvas.drawBitmap(current, 0, 0, paint_);
					}
				}
			}
			canvas.restore();
		}
	}

	// The picture shows where the rule is darker than the reveal level, with a soft edge
	private void drawThroughRule(Canvas canvas, Bitmap picture, Bitmap rule, int alpha) {
		float w = picture.getWidth();
		float h = picture.getHeight();
		// An offscreen layer makes DST_IN mask only the picture and not what is already beneath
		// it.
		int saved = canvas.saveLayer(0, 0, w, h, null);
		paint_.setAlpha(alpha);
		canvas.drawBitmap(picture, 0, 0, paint_);
		// alpha = k * (reveal * (255 + soft) - red of the rule), clamped to 0..255
		float k = 255.0f / RULE_SOFT;
		// k is about 7.97. At reveal 0.5 the offset is k * 143.5: rule red 128 gives about 124,
		// red 100 clamps to 255 and red 160 to 0. Reveal 0 hides every pixel, and reveal 1 gives k
		// * (287 - red), which is at least 255.
		ColorMatrix matrix = new ColorMatrix(new float[] {
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				0, 0, 0, 0, 0,
				-k, 0, 0, 0, k * m_fReveal * (255.0f + RULE_SOFT) });
		m_paintRule.setColorFilter(new ColorMatrixColorFilter(matrix));
		// The rule is stretched to the picture's size, so rule pictures of any size fit.
		canvas.drawBitmap(rule, null, new RectF(0, 0, w, h), m_paintRule);
		canvas.restoreToCount(saved);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// Ends any reveal and releases all held pictures, so nothing stays referenced after
		// cleanup.
		synchronized (this) {
			finishReveal();
			KDImage.release(imageBuffer);
			imageBuffer = null;
			KDImage.release(m_imgRule);
			m_imgRule = null;
		}
	}
}
