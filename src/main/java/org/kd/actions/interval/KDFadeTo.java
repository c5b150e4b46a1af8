/*
 * Moves opacity in a straight line from the value read when the action starts to a fixed goal, so
 * one instance can run again from a new opacity.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;
import org.kd.protocols.KDRGBAProtocol;

/**
 * Changes the target's opacity from its value at the start to the given one (0..255). The
 * target must be a KDRGBAProtocol (every KDView is).
 */
public class KDFadeTo extends KDAction {
	private final int toOpacity;
	/**
	 * Read in start rather than in the constructor, so update depends on start having run first.
	 */
	private int fromOpacity;

	public static KDFadeTo action(float duration, int opacity) {
		return new KDFadeTo(duration, opacity);
	}

	protected KDFadeTo(float duration, int opacity) {
		super(duration);
		toOpacity = opacity;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		fromOpacity = ((KDRGBAProtocol)aTarget).getOpacity();
	}

	/**
	 * From 100 to 255 at t = 0.5 this gives (int)(100 + 155 * 0.5) = 177, since the cast
	 * truncates.
	 */
	@Override
	public void update(float t) {
		((KDRGBAProtocol)target).setOpacity((int)(fromOpacity + (toOpacity - fromOpacity) * t));
	}
}
