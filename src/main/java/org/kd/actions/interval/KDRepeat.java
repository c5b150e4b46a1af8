/*
 * Restarts the wrapped action on the same target each time it finishes, until it has completed
 * times runs; the wrapper's own duration is one run's duration multiplied by the count.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;

/**
 * Runs an action a given number of times.
 */
public class KDRepeat extends KDAction {
	private final KDAction other;
	private final int times;
	/**
	 * Counts finished runs; isDone compares it with times, and step does nothing once it is
	 * reached.
	 */
	private int total;

	public static KDRepeat action(KDAction action, int times) {
		return new KDRepeat(action, times);
	}

	protected KDRepeat(KDAction action, int t) {
		super(action.getDuration() * t);
		other = action;
		times = t;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		total = 0;
		other.start(aTarget);
	}

	@Override
	public void step(float dt) {
		if (total >= times)
			return;
		other.step(dt);
		if (other.isDone()) {
			other.stop();
			total++;
			if (total < times) {
				// The next run starts in the same frame, and step(0) applies its first state at
				// once.
				other.start(target);
				other.step(0);
			}
		}
	}

	@Override
	public boolean isDone() {
		return total >= times;
	}

	@Override
	public void update(float t) {
	}
}
