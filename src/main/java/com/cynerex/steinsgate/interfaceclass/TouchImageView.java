/*
 * Overrides all four touch callbacks of KDImageView to return true at once, so the image keeps no
 * touch state and does no work of its own for taps, drags, releases or cancels.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.MotionEvent;

import org.kd.layers.KDImageView;

/**
 * An image view that takes part in touch handling without taking the touches: every touch goes
 * on to the views below it (in the end GameView, which reads taps and swipes), so an overlay
 * such as the phone movie does not stop the game being played.
 */
public class TouchImageView extends KDImageView {

	@Override
	public boolean kdTouchesBegan(MotionEvent event) {
		return true;
	}

	@Override
	public boolean kdTouchesMoved(MotionEvent event) {
		return true;
	}

	@Override
	public boolean kdTouchesEnded(MotionEvent event) {
		return true;
	}

	@Override
	public boolean kdTouchesCancelled(MotionEvent event) {
		return true;
	}
}
