package com.cynerex.steinsgate.interfaceclass;

import android.view.MotionEvent;

import org.kd.base.KDDirector;
import org.kd.layers.KDView;

/**
 * A screen or box over the game that takes the touches: a touch is offered to its buttons, and
 * one it holds reaches nothing below it. Removed, it lets go of the touch it holds.
 */
public class ModalView extends KDView {

	@Override
	public boolean kdTouchesBegan(MotionEvent event)
	{
		return ScreenParts.touchesBegan(this, event);
	}

	@Override
	public boolean kdTouchesMoved(MotionEvent event)
	{
		return KDDirector.sharedDirector().getCurrentTouchItem() != this;
	}

	@Override
	public boolean kdTouchesEnded(MotionEvent event)
	{
		return ScreenParts.touchesEnded(this);
	}

	@Override
	public boolean kdTouchesCancelled(MotionEvent event)
	{
		return kdTouchesEnded(event);
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		ScreenParts.releaseTouch(this);
	}
}
