/*
 * A VideoView that takes every touch and, while m_bMovieControl is true, passes a copy shifted by
 * the view's left and top offsets to the game's touch dispatcher.
 */
package com.cynerex.steinsgate.gameclass;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.VideoView;

import org.kd.events.KDTouchDispatcher;

/**
 * The movie player view laid over the game. repeatMode 1 makes GameEngine loop the movie. The
 * player covers the game's touches; while m_bMovieControl is set (movies the player may stop)
 * they are passed on to the game's own touch handling, where a swipe stops the movie.
 */
public class RepeatableVideoView extends VideoView {

	public int repeatMode;
	public boolean m_bMovieControl;

	public RepeatableVideoView(Context context, GameEngine pEngine) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (m_bMovieControl) {
			// from this view's coordinates to the screen the game draws on
			MotionEvent moved = MotionEvent.obtain(event);
			moved.offsetLocation(getLeft(), getTop());
			KDTouchDispatcher.sharedDispatcher().queueMotionEvent(moved);
			moved.recycle();
		}
		// Returning true even when nothing is passed on keeps the touch from reaching views under
		// the movie.
		return true;
	}
}
