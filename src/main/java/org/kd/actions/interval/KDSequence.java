/*
 * Chains actions on one target. Only the current child is stepped; when it reports done it is
 * stopped, and the next child is started and stepped with 0 in the same call. The total duration
 * is the sum of the children's durations.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;

/**
 * Runs its actions one after another. When one ends, the next starts in the same frame, so
 * call-back actions after a fade run on the frame the fade reaches its end.
 */
public class KDSequence extends KDAction {
	private final KDAction[] actions;
	/**
	 * Index of the running child; it equals actions.length once all children are done.
	 */
	private int current;

	public static KDSequence actions(KDAction action, KDAction... others) {
		// The first action is a separate parameter, so the array is never empty and start can use
		// actions[0].
		KDAction[] all = new KDAction[others.length + 1];
		all[0] = action;
		System.arraycopy(others, 0, all, 1, others.length);
		return new KDSequence(all);
	}

	protected KDSequence(KDAction[] all) {
		super(totalDuration(all));
		actions = all;
	}

	private static float totalDuration(KDAction[] all) {
		float d = 0;
		for (KDAction a : all)
			d += a.getDuration();
		return d;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		current = 0;
		actions[0].start(aTarget);
	}

	@Override
	public void step(float dt) {
		if (current >= actions.length)
			return;
		KDAction action = actions[current];
		action.step(dt);
		// A loop rather than an if, so children of zero duration that are done right after step(0)
		// are passed over within the same frame.
		while (action.isDone()) {
			action.stop();
			current++;
			if (current >= actions.length)
				break;
			action = actions[current];
			action.start(target);
			action.step(0);
		}
	}

	@Override
	public boolean isDone() {
		return current >= actions.length;
	}

	@Override
	public void update(float t) {
	}
}
