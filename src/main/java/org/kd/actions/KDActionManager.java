/*
 * Keeps one entry per node, holding that node's running actions, and drives them from the
 * scheduler's per-frame update. Every public call locks the manager. update takes snapshots under
 * the lock and steps actions outside it, so an action's step may add or remove actions without a
 * concurrent modification error. The shared instance is created lazily and registered with the
 * scheduler when it is created; purging unregisters and drops it.
 */
package org.kd.actions;

import java.util.ArrayList;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;

/**
 * Runs the actions of all nodes. It is a per-frame update of KDScheduler (priority 0), so
 * KDScheduler.tick steps every running action once a frame; an action that is done is stopped and
 * dropped. Actions of a paused node wait. Adding an action that is already running starts it
 * again from the beginning.
 */
public class KDActionManager implements UpdateCallback {
	private static KDActionManager _sharedManager = null;

	// the actions of one node
	private static class Entry {
		final KDNode target;
		final ArrayList<KDAction> actions = new ArrayList<KDAction>(4);
		/**
		 * Set only when the entry is created, or by pause and resume. Adding an action to an
		 * existing entry keeps its state.
		 */
		boolean paused;

		Entry(KDNode target_, boolean paused_) {
			target = target_;
			paused = paused_;
		}
	}

	/**
	 * An entry is removed as soon as its last action goes, so no entry is ever empty. It follows
	 * that a paused node whose actions all finish loses its paused flag, and the next addAction
	 * sets that flag anew.
	 */
	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public static synchronized KDActionManager sharedManager() {
		if (_sharedManager == null) {
			_sharedManager = new KDActionManager();
			KDScheduler.sharedScheduler().scheduleUpdate(_sharedManager, 0, false);
		}
		return _sharedManager;
	}

	public static synchronized void purgeSharedManager() {
		if (_sharedManager != null) {
			KDScheduler.sharedScheduler().unscheduleUpdate(_sharedManager);
			_sharedManager = null;
		}
	}

	private KDActionManager() {
	}

	private Entry findEntry(KDNode target) {
		for (Entry e : entries) {
			if (e.target == target)
				return e;
		}
		return null;
	}

	private void removeFromEntry(Entry e, KDAction action) {
		for (int i = 0; i < e.actions.size(); i++) {
			if (e.actions.get(i) == action) {
				e.actions.remove(i);
				break;
			}
		}
		if (e.actions.isEmpty())
			entries.remove(e);
	}

	public synchronized void addAction(KDAction action, KDNode target, boolean paused) {
		assert action != null : "Argument action must be non-null";
		assert target != null : "Argument target must be non-null";
		// Removing first means an action runs for at most one node. Adding it again restarts it,
		// because start resets its clock.
		removeAction(action);
		Entry e = findEntry(target);
		if (e == null) {
			e = new Entry(target, paused);
			entries.add(e);
		}
		action.start(target);
		e.actions.add(action);
	}

	public synchronized void removeAllActions() {
		entries.clear();
	}

	public synchronized void removeAllActions(KDNode target) {
		Entry e = findEntry(target);
		if (e != null)
			entries.remove(e);
	}

	public synchronized void removeAction(KDAction action) {
		if (action == null)
			return;
		// Only one entry can hold the action, since addAction always removes it from any entry
		// first.
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry e = entries.get(i);
			if (containsAction(e, action)) {
				removeFromEntry(e, action);
				return;
			}
		}
	}

	/** Removes the first action of the target with that tag. */
	public synchronized void removeAction(int tag, KDNode target) {
		KDAction action = getAction(tag, target);
		if (action != null)
			removeFromEntry(findEntry(target), action);
	}

	public synchronized KDAction getAction(int tag, KDNode target) {
		Entry e = findEntry(target);
		if (e != null) {
			for (KDAction a : e.actions) {
				if (a.getTag() == tag)
					return a;
			}
		}
		return null;
	}

	public synchronized int numberOfRunningActions(KDNode target) {
		Entry e = findEntry(target);
		return e == null ? 0 : e.actions.size();
	}

	public synchronized void pause(KDNode target) {
		Entry e = findEntry(target);
		if (e != null)
			e.paused = true;
	}

	public synchronized void resume(KDNode target) {
		Entry e = findEntry(target);
		if (e != null)
			e.paused = false;
	}

	private static boolean containsAction(Entry e, KDAction action) {
		for (KDAction a : e.actions) {
			if (a == action)
				return true;
		}
		return false;
	}

	@Override
	public void update(float dt) {
		Entry[] es;
		synchronized (this) {
			// Snapshot: actions added during this frame take their first step on the next frame.
			es = entries.toArray(new Entry[entries.size()]);
		}
		for (Entry e : es) {
			KDAction[] as;
			synchronized (this) {
				if (e.paused)
					continue;
				as = e.actions.toArray(new KDAction[e.actions.size()]);
			}
			for (KDAction a : as) {
				synchronized (this) {
					// removed (or paused) by an earlier action's call-back in this frame
					if (e.paused || !containsAction(e, a))
						continue;
				}
				a.step(dt);
				boolean finished = false;
				synchronized (this) {
					// containsAction is checked again because the step itself may have removed
					// this action, and stop must then not be called from here.
					if (a.isDone() && containsAction(e, a)) {
						removeFromEntry(e, a);
						finished = true;
					}
				}
				// stop runs after removal, so an action that re-adds itself from stop is listed
				// anew and restarted.
				if (finished)
					a.stop();
			}
		}
	}
}
