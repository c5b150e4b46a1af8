/*
 * Drives the shared KDScheduler with chosen tick lengths and counts how often a Target's selectors
 * are called. It covers intervals, unscheduling from inside a callback, and paused targets.
 */
package org.kd.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Selectors are public methods m(float) of any object; the first tick after scheduling starts the
 * clock.
 */
public class KDSchedulerTest {

	public static class Target {
		public int count;
		public float lastDt;

		public void timer(float dt) {
			count++;
			lastDt = dt;
		}

		public void once(float dt) {
			count++;
			KDScheduler.sharedScheduler().unschedule("once", this);
		}
	}

	private final KDScheduler scheduler = KDScheduler.sharedScheduler();

	@Test
	public void timerFiresAfterItsIntervalUntilUnscheduled() {
		Target t = new Target();
		scheduler.schedule("timer", t, 0.5f, false);

		// The first 0.3 s tick only starts the clock; the next two add 0.6 s, past the 0.5 s
		// interval, so the timer fires once with dt 0.6.
		scheduler.tick(0.3f);
		scheduler.tick(0.3f);
		assertEquals(0, t.count);
		scheduler.tick(0.3f);
		assertEquals(1, t.count);
		assertEquals(0.6f, t.lastDt, 0.001f);

		scheduler.unschedule("timer", t);
		scheduler.tick(1.0f);
		scheduler.tick(1.0f);
		assertEquals(1, t.count);
	}

	@Test
	public void unscheduleInsideItsOwnCallback() {
		Target a = new Target();
		Target b = new Target();
		// With interval 0 a selector fires on every tick. a unschedules itself during its first
		// call and stays at 1, while b runs twice. b is unscheduled at the end because the
		// scheduler is shared.
		scheduler.schedule("once", a, 0, false);
		scheduler.schedule("timer", b, 0, false);

		scheduler.tick(0.1f);
		scheduler.tick(0.1f);
		assertEquals(1, a.count);
		assertEquals(2, b.count);
		scheduler.unschedule("timer", b);
	}

	@Test
	public void pausedTargetWaitsUntilResumed() {
		Target t = new Target();
		scheduler.schedule("timer", t, 0, true);
		scheduler.tick(0.1f);
		assertEquals(0, t.count);

		scheduler.resume(t);
		scheduler.tick(0.1f);
		assertEquals(1, t.count);
		scheduler.unschedule("timer", t);
	}
}
