/*
 * Keeps delegates sorted by descending priority, with insertion order kept within one priority.
 * Every method locks the list, and dispatchers iterate over a snapshot, so delegates may be added
 * or removed while an event is being delivered.
 */
package org.kd.events;

import java.util.ArrayList;
import java.util.List;

/**
 * The delegates of a dispatcher in the order they are asked: higher priority first, and in the
 * order they were added within one priority. Any thread may change it.
 */
final class DelegateList<D> {

	private static final class Entry<D> {
		final D delegate;
		final int priority;

		Entry(D delegate_, int priority_) {
			delegate = delegate_;
			priority = priority_;
		}
	}

	private final ArrayList<Entry<D>> entries = new ArrayList<Entry<D>>();

	/** Adding a delegate that is already there only changes its priority. */
	synchronized void add(D delegate, int priority) {
		remove(delegate);
		int i = 0;
		// Skips entries of equal or higher priority, so a newcomer goes after existing delegates
		// of its own priority. With priorities [5, 0, 0, -1], adding a delegate with priority 0
		// inserts it at index 3.
		while (i < entries.size() && entries.get(i).priority >= priority)
			i++;
		entries.add(i, new Entry<D>(delegate, priority));
	}

	synchronized void remove(D delegate) {
		for (int i = 0; i < entries.size(); i++) {
			// Compares by identity, not equals, so two equal but distinct delegates are both kept.
			if (entries.get(i).delegate == delegate) {
				entries.remove(i);
				return;
			}
		}
	}

	synchronized void clear() {
		entries.clear();
	}

	synchronized boolean contains(D delegate) {
		for (Entry<D> e : entries) {
			if (e.delegate == delegate)
				return true;
		}
		return false;
	}

	/** The delegates in order as they are now, to hand one event to. */
	synchronized List<D> snapshot() {
		// Builds a new list each time, so changes made while an event is handed out do not disturb
		// the iteration.
		List<D> list = new ArrayList<D>(entries.size());
		for (Entry<D> e : entries)
			list.add(e.delegate);
		return list;
	}
}
