/*
 * A KDView base whose key and touch handlers report every event as not taken.
 */
package com.cynerex.steinsgate.otherclass;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.kd.layers.KDView;

/**
 * Base of the game's plain screens. GameView hands keys to its children itself and engine views
 * may get touches, so the defaults here pass every event on (true = not taken) instead of
 * tripping KDView's "override me" asserts. A screen overrides the events it handles.
 */
public class SGView extends KDView {

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public boolean kdKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Only the begin phase of a touch is overridden; the other touch phases keep KDView's
	 * handling.
	 */
	@Override
	public boolean kdTouchesBegan(MotionEvent event) {
		return true;
	}
}
