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

	private static class Handler {
		final KDTouchDelegateProtocol delegate;
		final int priority;

		Handler(KDTouchDelegateProtocol delegate_, int priority_) {
			delegate = delegate_;
			priority = priority_;
		}
	}

	private final ArrayList<Handler> handlers = new ArrayList<Handler>();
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
	public synchronized void addDelegate(KDTouchDelegateProtocol delegate, int priority) {
		removeDelegate(delegate);
		int i = 0;
		while (i < handlers.size() && handlers.get(i).priority >= priority)
			i++;
		handlers.add(i, new Handler(delegate, priority));
	}

	public synchronized void removeDelegate(KDTouchDelegateProtocol delegate) {
		for (int i = 0; i < handlers.size(); i++) {
			if (handlers.get(i).delegate == delegate) {
				handlers.remove(i);
				return;
			}
		}
	}

	public synchronized void removeAllDelegates() {
		handlers.clear();
	}

	private synchronized boolean isRegistered(KDTouchDelegateProtocol delegate) {
		for (Handler h : handlers) {
			if (h.delegate == delegate)
				return true;
		}
		return false;
	}

	/** Keeps a copy of the event for the next update(); any thread. */
	public void queueMotionEvent(MotionEvent event) {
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
			events = eventQueue.toArray(new MotionEvent[eventQueue.size()]);
			eventQueue.clear();
		}
		for (MotionEvent event : events) {
			if (dispatchEvents)
				dispatch(event);
			event.recycle();
		}
	}

	private void dispatch(MotionEvent event) {
		Handler[] hs;
		synchronized (this) {
			hs = handlers.toArray(new Handler[handlers.size()]);
		}
		for (Handler h : hs) {
			// a delegate removed by an earlier one during this event is skipped
			if (!isRegistered(h.delegate))
				continue;
			boolean goOn;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				goOn = h.delegate.kdTouchesBegan(event);
				break;
			case MotionEvent.ACTION_MOVE:
				goOn = h.delegate.kdTouchesMoved(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				goOn = h.delegate.kdTouchesEnded(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				goOn = h.delegate.kdTouchesCancelled(event);
				break;
			default:
				return;
			}
			if (!goOn)
				return;
		}
	}
}
