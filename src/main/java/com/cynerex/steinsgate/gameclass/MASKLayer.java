/*
 * Keeps one full-screen colour layer in step with engine variables. drawMask reads this mask's
 * colour, alpha and priority and hands the layer to the display to show or hide over a fade;
 * fadeOutDidStop detaches it once a fade to zero has ended. initWithEngine must run first, because
 * both read through the engine and index it stores.
 */
package com.cynerex.steinsgate.gameclass;

import org.kd.layers.KDView;
import org.kd.types.kdColor3B;

/**
 * One of the three colour masks over the game area (used for fades to and from a colour). Its
 * state lives in engine variables 2329 + 7 * index (0 colour 0xRRGGBB, 1 alpha, 2 priority) and
 * 1482 + index (alpha offset); drawMask applies them. A mask of alpha 0 leaves the game layer.
 */
public class MASKLayer extends KDView {

	private static final int VAR_MASK = 2329;
	private static final int VAR_ALPHA_OFS = 1482;
	private static final int SLOT_COLOR = 0;
	private static final int SLOT_ALPHA = 1;
	private static final int SLOT_PRI = 2;
	private static final int FADE_TAG = 0x4d41;

	private GameEngine m_pEngine;
	private int m_nMaskIndex;

	public void initWithEngine(GameEngine pEngine, int nIndex) {
		m_pEngine = pEngine;
		m_nMaskIndex = nIndex;
		setFrame(0, 0, 800, 450);
		setColor(kdColor3B.ccBLACK);
		setValue("debugInfo", String.format("MASK%d", nIndex + 1));
	}

	private int var(int slot) {
		return GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(VAR_MASK + slot, 7, m_nMaskIndex));
	}

	private int alpha() {
		int ofs = GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(VAR_ALPHA_OFS, 1, m_nMaskIndex));
		// The offset is added to the stored alpha first, and checkOpacity is given the sum.
		return GlobalMacro.checkOpacity(var(SLOT_ALPHA) + ofs);
	}

	/**
	 * Applies the engine's state for this mask, fading over fadeTime frames (60 a second).
	 */
	public void drawMask(int fadeTime) {
		setValue(BGLayer.REDRAW_KEY, Integer.valueOf(0));
		// For example, 30 frames give 0.5 seconds, while zero or a negative time gives an instant
		// change.
		float fade = (fadeTime > 0) ? fadeTime / 60.0f : 0;
		// Any fade still running is stopped first so that it cannot overrun the new state.
		stopAction(FADE_TAG);

		int color = var(SLOT_COLOR);
		// 0xRRGGBB is split by shifts, so 0xFF8000 gives red 255, green 128 and blue 0.
		setColor(kdColor3B.ccc3((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff));
		int alpha = alpha();

		if (alpha == 0) {
			m_pEngine.m_pDisplay.hideLayer(this, fade, FADE_TAG);
			return;
		}

		m_pEngine.m_pDisplay.showLayer(this, var(SLOT_PRI), fade, alpha, FADE_TAG);
	}

	public void fadeOutDidStop() {
		if (alpha() == 0) {
			// Alpha is read again because drawMask may have raised it while the fade ran; in that
			// case the layer stays.
			removeFromParentAndCleanup(false);
		}
	}
}
