/*
 * Feeds made-up MotionEvents to the shared KDTouchDispatcher and records, through Delegate, which
 * delegates see which phases and in what order. queueMotionEvent only queues an event, and
 * update() hands it out. Delegates go by priority, with views at 0 before the main view at -1, and
 * a delegate returning false stops the touch there. One test runs a KDButton under
 * KDDirector.mainView to check the director's touch state after cancelled touches. Another checks
 * conversion into a view's coordinates.
 */
package org.kd.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDView;
import org.kd.protocols.KDTouchDelegateProtocol;
import org.kd.types.CGPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDTouchDispatcherTest {

	/**
	 * Shared by all delegates of a test, so its order shows the dispatch order across them.
	 */
	private final List<String> seen = new ArrayList<String>();

	/** Records the touches it gets; returns goOn (false = takes the touch). */
	private class Delegate implements KDTouchDelegateProtocol {
		final String name;
		final boolean goOn;

		Delegate(String name_, boolean goOn_) {
			name = name_;
			goOn = goOn_;
		}

		public boolean kdTouchesBegan(MotionEvent event) {
			seen.add(name + ":began");
			return goOn;
		}

		public boolean kdTouchesMoved(MotionEvent event) {
			seen.add(name + ":moved");
			return goOn;
		}

		public boolean kdTouchesEnded(MotionEvent event) {
			seen.add(name + ":ended");
			return goOn;
		}

		public boolean kdTouchesCancelled(MotionEvent event) {
			seen.add(name + ":cancelled");
			return goOn;
		}
	}

	private final KDTouchDispatcher dispatcher = KDTouchDispatcher.sharedDispatcher();

	@Before
	public void clear() {
		// The dispatcher is a singleton, so each test starts with no delegates and with
		// dispatching switched on.
		dispatcher.removeAllDelegates();
		dispatcher.setDispatchEvents(true);
		dispatcher.update();
	}

	private void touch(int action) {
		touch(action, 100, 100);
	}

	private void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		dispatcher.queueMotionEvent(event);
		event.recycle();
	}

	@Test
	public void viewsGoBeforeTheMainViewAndOnlyOnUpdate() {
		dispatcher.addDelegate(new Delegate("main", true), -1);
		dispatcher.addDelegate(new Delegate("view", true), 0);

		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		assertEquals(0, seen.size());

		dispatcher.update();
		// Each event reaches every delegate before the next event is handled: view then main for
		// began, then view then main for ended.
		assertEquals(Arrays.asList("view:began", "main:began", "view:ended", "main:ended"), seen);
	}

	@Test
	public void aDelegateReturningFalseTakesTheTouch() {
		dispatcher.addDelegate(new Delegate("main", true), -1);
		dispatcher.addDelegate(new Delegate("button", false), 0);
		// later has the same priority as button but was added after it. It is not reached once
		// button returns false, and neither is main.
		dispatcher.addDelegate(new Delegate("later", true), 0);

		touch(MotionEvent.ACTION_DOWN);
		dispatcher.update();
		assertEquals(Arrays.asList("button:began"), seen);
	}

	@Test
	public void aCancelledTouchLetsGoOfTheButton() {
		KDDirector director = KDDirector.sharedDirector();
		KDDirector.mainView = new KDView();
		KDDirector.mainView.setFrame(0, 0, 800, 480);
		KDButton button = new KDButton();
		button.setFrame(0, 0, 200, 200);
		KDDirector.mainView.addSubview(button);
		try {
			// the finger slides off the button, then the touch is cancelled
			touch(MotionEvent.ACTION_DOWN);
			touch(MotionEvent.ACTION_MOVE, 500, 400);
			touch(MotionEvent.ACTION_CANCEL, 500, 400);
			dispatcher.update();
			assertEquals(KDDirector.TouchState.kMenuStateWaiting, director.getTouchState());

			// a touch cancelled on the button; the next touch, off it, leaves it alone
			touch(MotionEvent.ACTION_DOWN);
			touch(MotionEvent.ACTION_CANCEL);
			dispatcher.update();
			assertNull(director.getCurrentTouchItem());
			touch(MotionEvent.ACTION_DOWN, 500, 400);
			dispatcher.update();
			assertEquals(false, button.isSelected());
		} finally {
			KDDirector.mainView = null;
			director.setCurrentTouchItem(null);
			director.setTouchState(KDDirector.TouchState.kMenuStateWaiting);
		}
	}

	@Test
	public void aTouchIsTakenToTheViewsSpace() {
		KDView view = new KDView();
		view.setFrame(100, 50, 200, 100);
		// The view's frame starts at 100, 50, so the touch at 130, 70 becomes 30, 20 in its space.
		// This holds for the call that returns a point and for the call that fills q.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 130, 70, 0);
		CGPoint p = view.convertTouchToNodeSpace(event);
		CGPoint q = CGPoint.zero();
		view.convertTouchToNodeSpace(event, q);
		event.recycle();
		assertEquals(30, p.x, 0.01f);
		assertEquals(20, p.y, 0.01f);
		assertEquals(30, q.x, 0.01f);
		assertEquals(20, q.y, 0.01f);
	}
}
