/*
 * Scroll view for the phone's list screens; initWithMode ignores its mode, only turns on clipping
 * and returns the view itself.
 */
package com.cynerex.steinsgate.interfaceclass;

import org.kd.layers.KDScrollView;

/**
 * Scrolling list of a phone screen (mail boxes, address book, setting lists). PhoneView fills the
 * rows for its mode (drawDisplayView); this view keeps them inside its frame.
 */
public class PhoneContentView extends KDScrollView
{
	/**
	 * Every list mode scrolls the same way, so the mode needs no setup of its own here; rows that
	 * are scrolled out of the frame are clipped, so they do not draw over the header or the phone
	 * body.
	 */
	public Object initWithMode(int mode)
	{
		setClipsToBound(true);
		return this;
	}
}
