/*
 * Sets the target's opacity from progress t alone, so a fade-out always starts at 255 whatever the
 * opacity was before.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.protocols.KDRGBAProtocol;

/**
 * Fades the target from opacity 255 to 0.
 */
public class KDFadeOut extends KDAction {

	public static KDFadeOut action(float duration) {
		return new KDFadeOut(duration);
	}

	protected KDFadeOut(float duration) {
		super(duration);
	}

	/**
	 * At t = 0.5 this sets (int)(255 * 0.5) = 127, because the cast truncates, and at t = 1 it
	 * sets 0.
	 */
	@Override
	public void update(float t) {
		((KDRGBAProtocol)target).setOpacity((int)(255 * (1 - t)));
	}

	/** The fade-in of the same length. */
	public KDAction reverse() {
		// KDFadeTo reads the opacity when it starts, so this reverse runs from wherever the
		// fade-out left the node up to 255.
		return KDFadeTo.action(duration, 255);
	}
}
