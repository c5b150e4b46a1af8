/*
 * Maps a press to a delegate call that carries the button's tag. initWithFrame sets up the title
 * label's frame, font and default color, and must run before the button is used. When there is no
 * delegate, or the button is disabled or hidden, activate falls back to KDButton's own handling.
 */
package com.cynerex.steinsgate.otherclass;

import org.kd.layers.KDButton;
import org.kd.types.CGRect;
import org.kd.types.kdColor3B;

/**
 * Button of the phone screens. A press is reported to the delegate with the button's tag as the
 * event, instead of through a target selector. Titles are drawn at 16 pt, black unless the caller
 * sets another color, and centred in the frame given to initWithFrame.
 */
public class PhoneButton extends KDButton
{
	public interface PhoneButtonDelegate
	{
		public void phoneButton(PhoneButton sender, int event);
	}
	
	public PhoneButtonDelegate delegate;
	/**
	 * Data the owner keeps with the button, such as the mail a previous / next button belongs to.
	 */
	public Object userInfo;
	
	public Object initWithFrame(CGRect rect)
	{
		setFrame(rect);
		// The title label is a child, so its frame is in the button's own space.
		titleLabel.setFrame(0.0f, 0.0f, rect.size.width, rect.size.height);
		titleLabel.setFont("DroidSans", 16.0f);
		setTitleColor(kdColor3B.ccBLACK, CotrolState.Normal);
		// Reset here so a button set up again through initWithFrame keeps no earlier delegate or
		// data.
		delegate = null;
		userInfo = null;
		// The return type is Object, so a caller that chains the call has to cast the result back
		// to PhoneButton.
		return this;
	}
	
	public void setButtonTitle(String strTitle, CotrolState state)
	{
		setTitle(strTitle, state);
	}
	
	/**
	 * Called by KDButton when a press ends on the button. The zoom is reset before the delegate
	 * runs, because the delegate may rebuild the screen and release this button.
	 */
	@Override
	public void activate()
	{
		// A press with no delegate, or on a disabled or hidden button, goes to KDButton's own
		// activate and not to phoneButton.
		if( enabled_ && visible_ && delegate != null )
		{
			stopAllActions();
			setScale(1.0f);
			delegate.phoneButton(this, getTag());
		}
		else
		{
			super.activate();
		}
	}
}
