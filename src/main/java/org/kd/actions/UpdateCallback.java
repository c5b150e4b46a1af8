/*
 * Lets a scheduler target receive its updates without a reflection lookup.
 */
package org.kd.actions;

/**
 * Called by KDScheduler with the seconds passed since the last call.
 */
public interface UpdateCallback {
	public void update(float d);
}
