/*
 * Lets the pager's finger swiping be turned on or off at run time. The flag is checked on every
 * touch, so a change takes effect with the next gesture.
 */
package com.zalrinia.steinsgate.modify;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be switched off (pages then change only from code). */
public class CustomViewPager extends ViewPager {
	private boolean m_bPagingEnabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		m_bPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false from both touch handlers means the pager neither takes touches away from
		// its pages nor scrolls itself.
		if (!m_bPagingEnabled) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!m_bPagingEnabled) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
