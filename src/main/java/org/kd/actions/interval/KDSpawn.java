/*
 * Starts every child on the same target at once and steps each one every frame until it is done;
 * stopped records which children have been stopped, so none is stepped or stopped twice. The
 * duration is that of the longest child.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;

/**
 * Runs its actions at the same time; done when all are done.
 */
public class KDSpawn extends KDAction {
	private final KDAction[] actions;
	/**
	 * Runs parallel to actions and is reset in start, so the spawn can run again.
	 */
	private final boolean[] stopped;

	public static KDSpawn actions(KDAction action, KDAction... others) {
		KDAction[] all = new KDAction[others.length + 1];
		all[0] = action;
		System.arraycopy(others, 0, all, 1, others.length);
		return new KDSpawn(all);
	}

	protected KDSpawn(KDAction[] all) {
		super(longestDuration(all));
		actions = all;
		stopped = new boolean[all.length];
	}

	private static float longestDuration(KDAction[] all) {
		float d = 0;
		for (KDAction a : all)
			d = Math.max(d, a.getDuration());
		return d;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		for (int i = 0; i < actions.length; i++) {
			stopped[i] = false;
			actions[i].start(aTarget);
		}
	}

	@Override
	public void step(float dt) {
		for (int i = 0; i < actions.length; i++) {
			if (stopped[i])
				continue;
			// Every child still running gets the same dt; a shorter child is stopped on the frame
			// it finishes while the others keep going.
			actions[i].step(dt);
			if (actions[i].isDone()) {
				actions[i].stop();
				stopped[i] = true;
			}
		}
	}

	@Override
	public boolean isDone() {
		// Done only when every child has been stopped, whatever the spawn's own duration says.
		for (boolean s : stopped) {
			if (!s)
				return false;
		}
		return true;
	}

	@Override
	public void update(float t) {
	}
}
