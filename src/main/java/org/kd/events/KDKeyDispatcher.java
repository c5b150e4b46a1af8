/*
 * Passes key events from any thread to delegates on the render thread. queueKeyEvent copies each
 * event into a locked queue, and update takes the whole queue under the lock and hands each event
 * down the delegates in priority order. Only down and up actions reach delegates, and a false
 * return stops the event. The single instance is created lazily.
 */
package org.kd.events;

import android.view.KeyEvent;

import java.util.ArrayList;

import org.kd.protocols.KDKeyDelegateProtocol;

/**
 * Hands key presses to the registered delegates. The UI thread queues events
 * (queueKeyEvent); the render thread delivers them in update(), before drawing the frame.
 * <p>
 * Delegates are asked in order of priority, higher first, and in the order they were added
 * within one priority. A delegate that returns false has taken the event: the ones after it do
 * not get it.
 */
public class KDKeyDispatcher {
	/**
	 * Created on the first call to sharedDispatcher, which is synchronized so two threads cannot
	 * create two instances.
	 */
	private static KDKeyDispatcher _sharedDispatcher = null;

	private final DelegateList<KDKeyDelegateProtocol> delegates = new DelegateList<KDKeyDelegateProtocol>();
	private final ArrayList<KeyEvent> eventQueue = new ArrayList<KeyEvent>();
	/**
	 * Volatile because it may be set on one thread and read by update on the render thread.
	 */
	private volatile boolean dispatchEvents = true;

	public static synchronized KDKeyDispatcher sharedDispatcher() {
		if (_sharedDispatcher == null)
			_sharedDispatcher = new KDKeyDispatcher();
		return _sharedDispatcher;
	}

	private KDKeyDispatcher() {
	}

	public boolean getDispatchEvents() {
		return dispatchEvents;
	}

	public void setDispatchEvents(boolean b) {
		dispatchEvents = b;
	}

	/** Adding a delegate that is already there only changes its priority. */
	public void addDelegate(KDKeyDelegateProtocol delegate, int priority) {
		delegates.add(delegate, priority);
	}

	public void removeDelegate(KDKeyDelegateProtocol delegate) {
		delegates.remove(delegate);
	}

	public void removeAllDelegates() {
		delegates.clear();
	}

	/** Keeps the event for the next update(); any thread. */
	public void queueKeyEvent(KeyEvent event) {
		synchronized (eventQueue) {
			// Queues a copy made with KeyEvent's copy constructor, so the queue holds its own
			// objects.
			eventQueue.add(new KeyEvent(event));
		}
	}

	/** Delivers the queued events; called by KDDirector on the render thread. */
	public void update() {
		KeyEvent[] events;
		synchronized (eventQueue) {
			if (eventQueue.isEmpty())
				return;
			// Events are taken out and the lock released before any delegate runs, so a delegate
			// or the UI thread can queue more events without blocking; those wait for the next
			// update.
			events = eventQueue.toArray(new KeyEvent[eventQueue.size()]);
			eventQueue.clear();
		}
		// Checked after the queue is cleared, so events queued while dispatch is off are dropped,
		// not delivered later.
		if (!dispatchEvents)
			return;
		for (KeyEvent event : events)
			dispatch(event);
	}

	private void dispatch(KeyEvent event) {
		for (KDKeyDelegateProtocol delegate : delegates.snapshot()) {
			// A delegate removed by an earlier one during this event is skipped.
			if (!delegates.contains(delegate))
				continue;
			boolean goOn;
			// Any action other than down or up, such as ACTION_MULTIPLE, ends the event without
			// asking any delegate.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				goOn = delegate.kdKeyDown(event.getKeyCode(), event);
			else if (event.getAction() == KeyEvent.ACTION_UP)
				goOn = delegate.kdKeyUp(event.getKeyCode(), event);
			else
				return;
			if (!goOn)
				return;
		}
	}
}
