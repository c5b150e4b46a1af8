/*
 * Checks the KD engine's actions by calling the shared KDScheduler's tick(dt) by hand instead of
 * using real time, so every step's elapsed time is exact. The tests cover a fade, a sequence of a
 * delay and name-based callbacks, and image clean-up under a running animation. They also cover
 * sharing of solid-colour images and a scroll view whose content shrinks. KDActionManager is
 * shared as well, so @Before removes any action an earlier test left running.
 */
package org.kd.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kd.actions.base.KDRepeatForever;
import org.kd.base.KDDirector;
import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.instant.KDCallFuncN;
import org.kd.actions.instant.KDCallFuncND;
import org.kd.actions.interval.KDAnimate;
import org.kd.actions.interval.KDDelayTime;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDSequence;
import org.kd.layers.KDImageView;
import org.kd.layers.KDScrollView;
import org.kd.layers.KDView;
import org.kd.nodes.KDAnimation;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDImageFrame;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.CGSize;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Actions run on KDScheduler's tick (which drives KDActionManager); the first tick of an action
 * counts as its time 0.
 */
@RunWith(RobolectricTestRunner.class)
public class KDActionTest {

	/**
	 * Its three methods match the three callback kinds used below (no argument, the sender, and
	 * the sender with data), and calls records their order.
	 */
	public static class Recorder {
		public final List<String> calls = new ArrayList<String>();
		public Object node;

		public void first() {
			calls.add("first");
		}

		public void second(Object sender) {
			node = sender;
			calls.add("second");
		}

		public void third(Object sender, Object data) {
			calls.add("third:" + data);
		}
	}

	/**
	 * The scheduler is a process-wide singleton, so these ticks also advance anything other tests
	 * left scheduled.
	 */
	private final KDScheduler scheduler = KDScheduler.sharedScheduler();

	@Before
	public void clearActions() {
		KDActionManager.sharedManager().removeAllActions();
	}

	@Test
	public void fadeReachesItsOpacityAtItsEnd() {
		KDView view = new KDView();
		view.setOpacity(0);
		view.runAction(KDFadeTo.action(1.0f, 200));

		// Opacity goes linearly from 0 to 200 over 1 s. Tick 0 is time 0 and gives 0, 0.5 s is
		// half way and gives 100, and 1 s gives 200 and removes the finished action.
		scheduler.tick(0);
		assertEquals(0, view.getOpacity());
		scheduler.tick(0.5f);
		assertEquals(100, view.getOpacity());
		scheduler.tick(0.5f);
		assertEquals(200, view.getOpacity());
		assertEquals(0, view.numberOfRunningActions());
	}

	@Test
	public void sequenceRunsInOrderAndCallsBackByName() {
		KDView view = new KDView();
		Recorder rec = new Recorder();
		view.runAction(KDSequence.actions(KDCallFunc.action(rec, "first"), KDDelayTime.action(1.0f),
				KDCallFuncN.action(rec, "second"), KDCallFuncND.action(rec, "third", "data")));

		// first runs at time 0. The 1 s delay takes both half-second ticks, and when it ends,
		// second and third run in that same tick.
		scheduler.tick(0);
		assertEquals(Arrays.asList("first"), rec.calls);
		scheduler.tick(0.5f);
		assertEquals(Arrays.asList("first"), rec.calls);
		scheduler.tick(0.5f);
		assertEquals(Arrays.asList("first", "second", "third:data"), rec.calls);
		// KDCallFuncN passes the node that runs the action as the sender.
		assertSame(view, rec.node);
		assertEquals(0, view.numberOfRunningActions());
	}

	@Test
	public void cleanupDuringAnAnimationReleasesTheViewsOwnImage() {
		KDImage own = KDImage.createImageWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		KDImage frame = KDImage.createImageWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		KDAnimation animation = KDAnimation.animation("frames");
		animation.getFrames().add(KDImageFrame.frame(frame, CGRect.make(0, 0, 4, 4), CGPoint.zero()));
		KDImageView view = new KDImageView();
		view.initWithImage(own);
		view.runAction(KDRepeatForever.action(KDAnimate.action(1.0f, animation, true)));

		scheduler.tick(0);
		// After the first tick the view shows the animation's frame image rather than own.
		assertSame(frame, view.getImage());
		// cleanup() frees own's bitmap but not frame's, which belongs to the animation.
		view.cleanup();
		assertNull(own.getBitmap());
		assertNotNull(frame.getBitmap());
	}

	@Test
	public void aSharedImageStaysWhileHeldAndSolidImagesKeepTheirSize() {
		KDImage first = KDImage.createImageWithColor(4, 4, Color.RED);
		KDImage second = KDImage.createImageWithColor(4, 4, Color.RED);
		// A second request for the same size and colour gives the same object; release() drops one
		// holder, so the bitmap stays for the other.
		assertSame(first, second);
		second.release();
		assertNotNull("one holder is left", first.getBitmap());
		// A solid image of another size is a new 8x2 image, not the cached 4x4 one.
		KDImage wide = KDImage.createImageWithColor(8, 2, Color.RED);
		assertEquals(8, wide.getBitmap().getWidth());
	}

	@Test
	public void aScrollViewWhoseContentNowFitsStaysAtTheTop() {
		// The scroll view is built with KDDirector.theApp set to a Robolectric Activity; the
		// static is cleared at the end of the test.
		KDDirector.theApp = Robolectric.buildActivity(Activity.class).get();
		KDScrollView scroll = new KDScrollView();
		scroll.setFrame(0, 0, 100, 300);
		// The content is first 800 high in a 300 high frame, then shrinks to 100, which fits. With
		// setScrollLastPos(false), child 0 is expected back at y 0.
		scroll.setScrollContentSize(CGSize.make(100, 800));
		scroll.setScrollContentSize(CGSize.make(100, 100));
		scroll.setScrollLastPos(false);
		assertEquals(0, scroll.getChildren().get(0).getPosition().y, 0);
		KDDirector.theApp = null;
	}
}
