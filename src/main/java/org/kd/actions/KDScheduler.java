/*
 * Holds two lists, per-frame updates kept sorted by priority and interval timers in scheduling
 * order, plus an identity set of paused targets. Every mutator locks the scheduler. tick copies
 * both lists under the lock and calls the targets without it, so callbacks may schedule or
 * unschedule freely. A removal sets the entry's volatile removed flag, which tick checks on its
 * copies, so an entry taken out during a tick is skipped. Pause state belongs to the target, not
 * to its entries, and is forgotten once the target has no entries left.
 */
package org.kd.actions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.kd.actions.instant.KDCallFunc;

/**
 * Calls methods of any object on a timer. tick(dt), called once a frame by KDDirector, first
 * calls the per-frame updates (lowest priority value first; KDActionManager is one of them), then
 * the timers whose interval has passed.
 * <p>
 * A selector names a public method m(float) of the target, called with the seconds since its
 * last call; an interval of 0 calls it every frame. The first tick after scheduling only starts
 * the clock. Unscheduling, even from inside the callback being run, takes effect at once.
 * Paused targets keep their timers but are not called.
 */
public class KDScheduler {
	private static KDScheduler _sharedScheduler = null;

	private final ArrayList<UpdateEntry> updates = new ArrayList<UpdateEntry>();
	private final ArrayList<Timer> timers = new ArrayList<Timer>();
	/**
	 * Identity-based, like every == comparison here, so targets that override equals are still
	 * told apart.
	 */
	private final Set<Object> pausedTargets = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

	public static synchronized KDScheduler sharedScheduler() {
		if (_sharedScheduler == null)
			_sharedScheduler = new KDScheduler();
		return _sharedScheduler;
	}

	private KDScheduler() {
	}

	// one timer: a target's method (or callback) and its interval
	private static class Timer {
		final Object target;
		final String selector;
		final Method method;
		final UpdateCallback callback;
		float interval;
		/**
		 * -1 marks a timer that has not yet ticked; its first update sets elapsed to 0 instead of
		 * adding dt.
		 */
		float elapsed = -1;
		volatile boolean removed = false;

		Timer(Object target_, String selector_, Method method_, UpdateCallback callback_, float interval_) {
			target = target_;
			selector = selector_;
			method = method_;
			callback = callback_;
			interval = interval_;
		}

		void update(float dt) {
			if (elapsed == -1) {
				elapsed = 0;
			} else {
				elapsed += dt;
			}
			// Example: interval 0.25 with dt 0.1 gives elapsed 0, 0.1, 0.2, 0.3, so it fires on
			// the fourth tick with passed 0.3. The 0.05 beyond the interval is dropped, not
			// carried over. With interval 0, every tick fires, the first one with 0.
			if (elapsed >= interval) {
				float passed = elapsed;
				elapsed = 0;
				call(target, method, callback, passed);
			}
		}
	}

	// a per-frame update of a target, ordered by priority
	private static class UpdateEntry {
		final Object target;
		final int priority;
		final Method method;
		final UpdateCallback callback;
		volatile boolean removed = false;

		UpdateEntry(Object target_, int priority_, Method method_, UpdateCallback callback_) {
			target = target_;
			priority = priority_;
			method = method_;
			callback = callback_;
		}
	}

	/**
	 * A callback takes precedence; otherwise the reflected method is called, and KDCallFunc.invoke
	 * prints any failure.
	 */
	private static void call(Object target, Method method, UpdateCallback callback, float dt) {
		if (callback != null) {
			callback.update(dt);
			return;
		}
		KDCallFunc.invoke(target, method, dt);
	}

	private static Method findMethod(Object target, String selector) {
		return KDCallFunc.findMethod(target, selector, Float.TYPE);
	}

	private boolean hasEntries(Object target) {
		for (Timer t : timers) {
			if (t.target == target)
				return true;
		}
		for (UpdateEntry u : updates) {
			if (u.target == target)
				return true;
		}
		return false;
	}

	// a target seen for the first time takes the given paused state
	private void enterTarget(Object target, boolean paused) {
		// So a later schedule with paused=true does not pause a target that is already scheduled.
		if (!hasEntries(target)) {
			if (paused)
				pausedTargets.add(target);
			else
				pausedTargets.remove(target);
		}
	}

	private void leaveTarget(Object target) {
		if (!hasEntries(target))
			pausedTargets.remove(target);
	}

	private Timer findTimer(Object target, String selector, UpdateCallback callback) {
		for (Timer t : timers) {
			// Selector timers match by name; callback timers match by the same callback object.
			if (t.target == target && (selector != null ? selector.equals(t.selector) : t.callback == callback))
				return t;
		}
		return null;
	}

	/** Calls target.selector(float) every interval seconds; scheduling it again sets the interval. */
	public synchronized void schedule(String selector, Object target, float interval, boolean paused) {
		Timer t = findTimer(target, selector, null);
		if (t != null) {
			// The elapsed time and the pause state are kept; only the interval changes.
			t.interval = interval;
			return;
		}
		Method m = findMethod(target, selector);
		// An unknown method name is dropped silently, apart from the stack trace findMethod
		// prints.
		if (m == null)
			return;
		enterTarget(target, paused);
		timers.add(new Timer(target, selector, m, null, interval));
	}

	public synchronized void schedule(UpdateCallback callback, Object target, float interval, boolean paused) {
		Timer t = findTimer(target, null, callback);
		if (t != null) {
			t.interval = interval;
			return;
		}
		enterTarget(target, paused);
		timers.add(new Timer(target, null, null, callback, interval));
	}

	public synchronized void unschedule(String selector, Object target) {
		Timer t = findTimer(target, selector, null);
		if (t != null) {
			// removed is set before the entry leaves the list, so a copy held by a running tick
			// skips it.
			t.removed = true;
			timers.remove(t);
			leaveTarget(target);
		}
	}

	public synchronized void unschedule(UpdateCallback callback, Object target) {
		Timer t = findTimer(target, null, callback);
		if (t != null) {
			t.removed = true;
			timers.remove(t);
			leaveTarget(target);
		}
	}

	/**
	 * Calls target.update(float) every frame (through UpdateCallback when the target is one),
	 * lower priority values first.
	 */
	public synchronized void scheduleUpdate(Object target, int priority, boolean paused) {
		for (UpdateEntry u : updates) {
			if (u.target == target)
				return;
		}
		// An UpdateCallback target is called directly. Any other target must have a public
		// update(float), or nothing is scheduled.
		UpdateCallback callback = (target instanceof UpdateCallback) ? (UpdateCallback)target : null;
		Method m = null;
		if (callback == null) {
			m = findMethod(target, "update");
			if (m == null)
				return;
		}
		enterTarget(target, paused);
		// Inserted after every entry of equal or lower priority, so equal priorities run in
		// scheduling order; e.g. priorities 0, 0, 5 and a new 0 put the new entry at index 2.
		int i = 0;
		while (i < updates.size() && updates.get(i).priority <= priority)
			i++;
		updates.add(i, new UpdateEntry(target, priority, m, callback));
	}

	public synchronized void unscheduleUpdate(Object target) {
		for (int i = 0; i < updates.size(); i++) {
			UpdateEntry u = updates.get(i);
			if (u.target == target) {
				u.removed = true;
				updates.remove(i);
				leaveTarget(target);
				return;
			}
		}
	}

	/** Removes the target's timers and its update. */
	public synchronized void unscheduleAllSelectors(Object target) {
		for (int i = timers.size() - 1; i >= 0; i--) {
			Timer t = timers.get(i);
			if (t.target == target) {
				t.removed = true;
				timers.remove(i);
			}
		}
		unscheduleUpdate(target);
		// unscheduleUpdate calls leaveTarget only when an update existed, so this call also clears
		// the pause state of a target that had only timers.
		leaveTarget(target);
	}

	public synchronized void pause(Object target) {
		// Pausing a target with nothing scheduled does nothing; its later entries take the paused
		// value they are scheduled with.
		if (hasEntries(target))
			pausedTargets.add(target);
	}

	public synchronized void resume(Object target) {
		pausedTargets.remove(target);
	}

	private synchronized boolean isPaused(Object target) {
		return pausedTargets.contains(target);
	}

	public void tick(float dt) {
		UpdateEntry[] us;
		Timer[] ts;
		synchronized (this) {
			us = updates.toArray(new UpdateEntry[updates.size()]);
			ts = timers.toArray(new Timer[timers.size()]);
		}
		for (UpdateEntry u : us) {
			// isPaused is checked for each call, so a target paused by an earlier callback in this
			// tick is skipped at once.
			if (!u.removed && !isPaused(u.target))
				call(u.target, u.method, u.callback, dt);
		}
		for (Timer t : ts) {
			if (!t.removed && !isPaused(t.target))
				t.update(dt);
		}
	}
}
