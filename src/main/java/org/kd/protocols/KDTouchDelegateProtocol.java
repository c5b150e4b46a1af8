/*
 * KDTouchDispatcher calls one method per event, chosen by masked action: down and pointer down go
 * to kdTouchesBegan, up and pointer up to kdTouchesEnded. The event is recycled after the call.
 */
package org.kd.protocols;

import android.view.MotionEvent;

/**
 * Receives touches from KDTouchDispatcher. Returning false means the delegate has taken the
 * event, and delegates after it do not get it; true lets it go on.
 */
public interface KDTouchDelegateProtocol {
	public boolean kdTouchesBegan(MotionEvent event);

	public boolean kdTouchesMoved(MotionEvent event);

	public boolean kdTouchesEnded(MotionEvent event);

	public boolean kdTouchesCancelled(MotionEvent event);
}
