/*
 * Draws one character layer from up to three pictures: body, face and mouth-open face. Scripts
 * keep the character's state in engine variables; loadCHA, loadFace and loadPose load pictures by
 * the naming scheme. drawCHA reloads when the recorded name changed, then centres and scales the
 * layer and asks the display to show it. Hiding fades out with KDFadeTo and removes the layer in
 * fadeOutDidStop. While the voice plays, moveMouth flips m_bMouthOpen on a schedule and draw swaps
 * the face; the images array is changed only under the object's lock, which draw also takes.
 */
package com.cynerex.steinsgate.gameclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.kd.actions.base.KDAction;
import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDSequence;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * One of the eight character buffers of the game layer. Its state lives in engine variables
 * (2600 + 20 * index: 0/1 centre, 5/6 scale in thousandths, 7 alpha, 10 priority, 11 pose,
 * 12 face, 18 picture name; 1300 + 10 * index: 0/1 centre offsets) and flag 2410 + index
 * (shown); drawCHA applies them. Positions are in the scripts' 1280x720 space, drawn at 800x450.
 * <p>
 * The character is drawn from pictures named after it: the body "NAME" (pose 0) or "NAME_pN",
 * the face "NAME_fN" over it, and "NAME_fNm" (mouth open), which alternates with the face while
 * the voice plays (startAnimating).
 */
public class CHALayer extends KDView {

	private static final int VAR_CHA = 2600;
	private static final int VAR_CHA_OFS = 1300;
	private static final int FLAG_DISP = 2410;
	private static final int SLOT_POSX = 0;
	private static final int SLOT_POSY = 1;
	private static final int SLOT_SCALEX = 5;
	private static final int SLOT_SCALEY = 6;
	private static final int SLOT_ALPHA = 7;
	private static final int SLOT_PRI = 10;
	private static final int SLOT_IMAGE = 18;

	private static final int FADE_TAG = 0x4348;
	/**
	 * Seconds between flips, so one open-close cycle takes 0.24 s.
	 */
	private static final float MOUTH_INTERVAL = 0.12f;

	// body, face, face with the mouth open
	public KDImage[] images = new KDImage[3];
	public boolean m_bAnimating;

	private GameEngine m_pEngine;
	private int m_nCHAIndex;
	private String m_strName;
	/**
	 * Face 1 by default; 0 or below loads no face pictures.
	 */
	private int m_nFace = 1;
	private int m_nPose;
	private boolean m_bMouthOpen;
	private boolean m_bCleanupAfterFade;

	public void initWithEngine(GameEngine pEngine, int nIndex) {
		m_pEngine = pEngine;
		setCHAIndex(nIndex);
		setColor(kdColor3B.ccTRANSPARENT);
		setClipsToBound(false);
	}

	public void setCHAIndex(int nIndex) {
		m_nCHAIndex = nIndex;
		setValue("debugInfo", String.format("CHA%d", nIndex + 1));
	}

	private float var(int slot) {
		return GlobalMacro.ObjectToFloat(m_pEngine.VAR_INT_VALUE(VAR_CHA + slot, 20, m_nCHAIndex));
	}

	private float position(int slot) {
		float ofs = GlobalMacro.ObjectToFloat(m_pEngine.VAR_INT_VALUE(VAR_CHA_OFS + slot, 10, m_nCHAIndex));
		// Example: centre 640 with offset 0 gives 400 drawn pixels.
		return (var(slot) + ofs) * BGLayer.POS_SCALE;
	}

	private static KDImage loadImage(String name) {
		KDImage image = KDImage.createImageWithFile(name);
		// A file without a bitmap is released and reported as missing, which lets loadBody fall
		// back and lets draw skip it.
		if (image != null && image.getBitmap() == null) {
			KDImage.release(image);
			image = null;
		}
		return image;
	}

	private void setImageAt(int index, KDImage image) {
		synchronized (this) {
			// Releasing and storing under the lock keeps draw from using a picture as it is
			// released.
			KDImage.release(images[index]);
			images[index] = image;
		}
	}

	/**
	 * Takes the character picture named strImage ("NONE" for none) and records the name in
	 * variable 2618 + 20 * index; it shows at the next drawCHA.
	 */
	public void loadCHA(String strImage) {
		String name = (strImage == null) ? "NONE" : strImage.trim();
		// Recorded first; drawCHA compares this variable with m_strName to decide on a reload.
		m_pEngine.setVarForKey(VAR_CHA + SLOT_IMAGE + 20 * m_nCHAIndex, name);
		loadImages(name);
	}

	private void loadImages(String name) {
		m_strName = name;
		loadBody();
		loadFaceImages();
	}

	private boolean hasName() {
		return m_strName != null && m_strName.length() > 0 && !m_strName.equals("NONE");
	}

	private void loadBody() {
		KDImage body = null;
		if (hasName()) {
			// Pose 2 tries "NAME_p2"; if it is missing the plain "NAME" body is used instead.
			if (m_nPose > 0) {
				body = loadImage(String.format("%s_p%d", m_strName, m_nPose));
			}
			if (body == null) {
				body = loadImage(m_strName);
			}
		}
		setImageAt(0, body);
	}

	private void loadFaceImages() {
		KDImage face = null;
		KDImage mouth = null;
		if (hasName() && m_nFace > 0) {
			String faceName = String.format("%s_f%d", m_strName, m_nFace);
			face = loadImage(faceName);
			// The mouth picture is optional; without it draw keeps the face steady.
			mouth = loadImage(faceName + "m");
		}
		setImageAt(1, face);
		setImageAt(2, mouth);
	}

	public void loadFace(int nFace) {
		m_nFace = nFace;
		loadFaceImages();
	}

	public void loadPose(int nPose) {
		m_nPose = nPose;
		loadBody();
	}

	/**
	 * Applies the engine's state for this buffer, fading in or out over fadeTime frames (60 a
	 * second).
	 */
	public void drawCHA(int fadeTime) {
		setValue(BGLayer.REDRAW_KEY, Integer.valueOf(0));
		float fade = (fadeTime > 0) ? fadeTime / 60.0f : 0;

		if (!m_pEngine.FLAG(FLAG_DISP + m_nCHAIndex)) {
			stopAnimating();
			// Uses the longer of the two times: 0 frames with a character transition of 0.3 s
			// fades over 0.3 s.
			hideWithFade(Math.max(fade, (float) m_pEngine.m_pDisplay.m_transitionFadeChara), false);
			return;
		}
		// Stopping a running fade-out also cancels its fadeOutDidStop, so a layer shown again is
		// not removed.
		stopAction(FADE_TAG);

		String name = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE(VAR_CHA + SLOT_IMAGE, 20, m_nCHAIndex));
		// Reloads only on a change. After resetCHALayer m_strName is null, so any recorded name
		// loads again.
		if (!name.equals(m_strName)) {
			loadImages(name);
		}

		float w = 0;
		float h = 0;
		KDImage body = images[0];
		// Without a body the frame has size 0 at the centre point.
		if (body != null && body.getBitmap() != null) {
			w = body.getImageSize().width;
			h = body.getImageSize().height;
		}
		// Example: centre x 640 (400 drawn) with a body 300 wide gives x 250.
		setFrame(position(SLOT_POSX) - w / 2, position(SLOT_POSY) - h / 2, w, h);
		float sx = var(SLOT_SCALEX) / 1000.0f;
		float sy = var(SLOT_SCALEY) / 1000.0f;
		// Scales are in thousandths, so 1500 gives 1.5; 0 or below, as an unset variable reads,
		// gives 1.
		setScale(sx > 0 ? sx : 1.0f, sy > 0 ? sy : 1.0f);

		m_pEngine.m_pDisplay.showLayer(this, (int) var(SLOT_PRI), fade, GlobalMacro.checkOpacity((int) var(SLOT_ALPHA)), FADE_TAG);
	}

	private void fadeTo(float fade, int alpha) {
		stopAction(FADE_TAG);
		// With no time, or already at the target, the opacity is set at once.
		if (fade > 0 && getOpacity() != alpha) {
			KDAction action = KDFadeTo.action(fade, alpha);
			action.setTag(FADE_TAG);
			runAction(action);
		} else {
			setOpacity(alpha);
		}
	}

	/**
	 * type 1 fades the character in to its alpha, 0 out, over fadeTime frames; it stays in the
	 * game layer.
	 */
	public void CHAfadeSub(int type, int fadeTime) {
		float fade = (fadeTime > 0) ? fadeTime / 60.0f : 0;
		int alpha = (type == 1) ? GlobalMacro.checkOpacity((int) var(SLOT_ALPHA)) : 0;
		// A fade in starts from transparent; a fade out starts from the current opacity.
		if (type == 1 && fade > 0) {
			setOpacity(0);
		}
		fadeTo(fade, alpha);
	}

	/**
	 * Leaves the game layer, fading out first while a character transition time is set
	 * (GameView.m_transitionFadeChara).
	 */
	public void removeFromParentAndCleanupWithFade(boolean cleanup) {
		hideWithFade((float) m_pEngine.m_pDisplay.m_transitionFadeChara, cleanup);
	}

	private void hideWithFade(float fade, boolean cleanup) {
		stopAction(FADE_TAG);
		if (getParent() == null) {
			return;
		}
		// While skipping, or when the layer is already transparent, it is removed at once.
		if (fade > 0 && getOpacity() > 0 && !m_pEngine.isSkipping()) {
			// Remembered for fadeOutDidStop, which ends the sequence.
			m_bCleanupAfterFade = cleanup;
			KDAction action = KDSequence.actions(KDFadeTo.action(fade, 0), KDCallFunc.action(this, "fadeOutDidStop"));
			action.setTag(FADE_TAG);
			runAction(action);
		} else {
			removeFromParentAndCleanup(cleanup);
		}
	}

	/**
	 * Called at the end of the fade-out sequence started in hideWithFade.
	 */
	public void fadeOutDidStop() {
		removeFromParentAndCleanup(m_bCleanupAfterFade);
		// reset while fading out: the pictures were kept for the fade
		if (m_strName == null) {
			releaseImages();
		}
	}

	/**
	 * Forgets the character; a fade-out still running keeps its pictures until it ends.
	 */
	public void resetCHALayer() {
		stopAnimating();
		m_strName = null;
		m_nFace = 1;
		m_nPose = 0;
		setValue(BGLayer.REDRAW_KEY, Integer.valueOf(0));
		// A layer still in a parent, perhaps mid-fade, keeps its pictures; fadeOutDidStop releases
		// them when m_strName is null.
		if (getParent() == null) {
			releaseImages();
			setScale(1.0f);
			setOpacity(255);
		}
	}

	private void releaseImages() {
		for (int i = 0; i < images.length; i++) {
			setImageAt(i, null);
		}
	}

	/**
	 * Moves the mouth while the voice plays.
	 */
	public void startAnimating() {
		m_bAnimating = true;
		// moveMouth then runs every MOUTH_INTERVAL seconds until unscheduled.
		schedule("moveMouth", MOUTH_INTERVAL);
	}

	public void stopAnimating() {
		m_bAnimating = false;
		m_bMouthOpen = false;
		unschedule("moveMouth");
	}

	public void moveMouth(float dt) {
		// Stops itself, with the mouth closed, once the voice player is gone or animating was
		// switched off.
		if (!m_bAnimating || m_pEngine.m_sndVOC.pPlayer == null) {
			stopAnimating();
			return;
		}
		m_bMouthOpen = !m_bMouthOpen;
	}

	@Override
	public void draw(Canvas canvas) {
		synchronized (this) {
			canvas.save();
			// GameView.charaFade may set opacities above 255
			int alpha = Math.min(255, setDrawOption(canvas));
			if (alpha > 0) {
				paint_.setFilterBitmap(true);
				paint_.setAlpha(alpha);
				drawImage(canvas, images[0]);
				// A missing mouth picture leaves the plain face drawn.
				KDImage face = (m_bMouthOpen && images[2] != null) ? images[2] : images[1];
				drawImage(canvas, face);
			}
			canvas.restore();
		}
	}

	private void drawImage(Canvas canvas, KDImage image) {
		if (image == null) {
			return;
		}
		Bitmap bitmap = image.getBitmap();
		if (bitmap != null && !bitmap.isRecycled()) {
			// Face pictures are drawn at the body's origin, so they must be laid out to the body's
			// size.
			canvas.drawBitmap(bitmap, 0, 0, paint_);
		}
	}

	@Override
	public void cleanup() {
		// The mouth schedule stops before cleanup, and the pictures are released after it.
		stopAnimating();
		super.cleanup();
		releaseImages();
	}
}
