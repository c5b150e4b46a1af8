/*
 * KDKeyDispatcher calls kdKeyDown for ACTION_DOWN and kdKeyUp for ACTION_UP, each with the key
 * code and the dispatcher's queued copy of the event.
 */
package org.kd.protocols;

import android.view.KeyEvent;

/**
 * Receives keys from KDKeyDispatcher. Returning false means the delegate has taken the event,
 * and delegates after it do not get it; true lets it go on.
 */
public interface KDKeyDelegateProtocol {
	public boolean kdKeyDown(int keyCode, KeyEvent event);

	public boolean kdKeyUp(int keyCode, KeyEvent event);
}
