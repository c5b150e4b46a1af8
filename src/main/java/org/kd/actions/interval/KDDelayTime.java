/*
 * Fills its duration without touching the target: update ignores t, so the node keeps its state
 * the whole time.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;

/**
 * Does nothing for the given time (used in sequences).
 */
public class KDDelayTime extends KDAction {

	public static KDDelayTime action(float duration) {
		return new KDDelayTime(duration);
	}

	protected KDDelayTime(float duration) {
		super(duration);
	}

	@Override
	public void update(float t) {
	}
}
