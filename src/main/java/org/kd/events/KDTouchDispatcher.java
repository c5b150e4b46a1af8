/*
 * Handles touches the same way. queueMotionEvent copies each event with MotionEvent.obtain and
 * queues it under a lock; update takes the queue on the render thread, sends each copy by masked
 * action to the matching delegate method in priority order, then recycles it. A false return from
 * a delegate stops the event there.
 */
package org.kd.events;

import android.view.MotionEvent;

import java.util.ArrayList;

import org.kd.protocols.KDTouchDelegateProtocol;

/**
 * Hands touches to the registered delegates. The UI thread queues events (queueMotionEvent); the
 * render thread delivers them in update(), before drawing the frame.
 * <p>
 * Delegates are asked in order of priority, higher first (views use 0, the main view -1), and in
 * the order they were added within one priority. A delegate that returns false has taken the
 * event: the ones after it do not get it.
 */
public class KDTouchDispatcher {
	private static KDTouchDispatcher _sharedDispatcher = null;

	private final DelegateList<KDTouchDelegateProtocol> delegates = new DelegateList<KDTouchDelegateProtocol>();
	/**
	 * Holds copies owned by this dispatcher; update recycles each one after delivery.
	 */
	private final ArrayList<MotionEvent> eventQueue = new ArrayList<MotionEvent>();
	private volatile boolean dispatchEvents = true;

	public static synchronized KDTouchDispatcher sharedDispatcher() {
		if (_sharedDispatcher == null)
			_sharedDispatcher = new KDTouchDispatcher();
		return _sharedDispatcher;
	}

	private KDTouchDispatcher() {
	}

	public void setDispatchEvents(boolean b) {
		dispatchEvents = b;
	}

	/** Adding a delegate that is already there only changes its priority. */
	public void addDelegate(KDTouchDelegateProtocol delegate, int priority) {
		delegates.add(delegate, priority);
	}

	public void removeDelegate(KDTouchDelegateProtocol delegate) {
		delegates.remove(delegate);
	}

	public void removeAllDelegates() {
		delegates.clear();
	}

	/** Keeps a copy of the event for the next update(); any thread. */
	public void queueMotionEvent(MotionEvent event) {
		// The copy is made outside the lock, so the queued event is independent of the caller's
		// object.
		MotionEvent copy = MotionEvent.obtain(event);
		synchronized (eventQueue) {
			eventQueue.add(copy);
		}
	}

	/** Delivers the queued events; called by KDDirector on the render thread. */
	public void update() {
		MotionEvent[] events;
		synchronized (eventQueue) {
			if (eventQueue.isEmpty())
				return;
			// Taking the queue under the lock and dispatching outside it lets delegates run
			// without holding the queue lock.
			events = eventQueue.toArray(new MotionEvent[eventQueue.size()]);
			eventQueue.clear();
		}
		for (MotionEvent event : events) {
			// When dispatch is off the copy is still recycled, so turning dispatch off drops
			// queued touches without keeping the copies.
			if (dispatchEvents)
				dispatch(event);
			// Recycled in every case, so a delegate must not keep the event after its call
			// returns.
			event.recycle();
		}
	}

	private void dispatch(MotionEvent event) {
		for (KDTouchDelegateProtocol delegate : delegates.snapshot()) {
			// a delegate removed by an earlier one during this event is skipped
			if (!delegates.contains(delegate))
				continue;
			boolean goOn;
			// getActionMasked strips the pointer index, so a second finger's ACTION_POINTER_DOWN
			// reaches kdTouchesBegan just like the first finger's down.
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				goOn = delegate.kdTouchesBegan(event);
				break;
			case MotionEvent.ACTION_MOVE:
				goOn = delegate.kdTouchesMoved(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				goOn = delegate.kdTouchesEnded(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				goOn = delegate.kdTouchesCancelled(event);
				break;
			// Other actions, such as hover, end the event without asking any delegate.
			default:
				return;
			}
			if (!goOn)
				return;
		}
	}
}
