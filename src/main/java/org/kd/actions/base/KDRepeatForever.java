/*
 * Wraps another action and restarts it within the same step whenever it finishes. The wrapper's
 * own clock and update are unused.
 */
package org.kd.actions.base;

import org.kd.nodes.KDNode;

/**
 * Runs an action again and again; never done (stop it with stopAction).
 */
public class KDRepeatForever extends KDAction {
	private final KDAction other;

	public static KDRepeatForever action(KDAction action) {
		return new KDRepeatForever(action);
	}

	protected KDRepeatForever(KDAction action) {
		super(0);
		other = action;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		other.start(aTarget);
	}

	@Override
	public void step(float dt) {
		// Time beyond the inner action's end is not carried into the next round.
		other.step(dt);
		if (other.isDone()) {
			other.stop();
			other.start(target);
			// an action of duration 0 would otherwise spin here; one round per frame at most
			other.step(0);
		}
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void update(float t) {
	}
}
