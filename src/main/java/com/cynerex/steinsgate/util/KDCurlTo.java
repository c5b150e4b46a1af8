/*
 * Action that drives a CurlImageView's curl from the action's update progress.
 */
package com.cynerex.steinsgate.util;

import com.cynerex.steinsgate.otherclass.CurlImageView;

import org.kd.actions.base.KDAction;

/**
 * Curls a CurlImageView's page away over the given time.
 */
public class KDCurlTo extends KDAction {

	public static KDCurlTo action(float duration) {
		return new KDCurlTo(duration);
	}

	protected KDCurlTo(float duration) {
		super(duration);
	}

	@Override
	public void update(float t) {
		// t goes straight to setCurl; a target of any other type is left untouched.
		if (target instanceof CurlImageView) {
			((CurlImageView) target).setCurl(t);
		}
	}
}
