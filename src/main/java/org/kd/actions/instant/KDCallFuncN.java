/*
 * Passes the running node to the callback, so one method can serve many nodes. target here is the
 * node set by start, not the callback object.
 */
package org.kd.actions.instant;

/**
 * Calls m(Object node) on the callback target, with the node the action runs on.
 */
public class KDCallFuncN extends KDCallFunc {

	public static KDCallFuncN action(Object target, String selector) {
		return new KDCallFuncN(target, selector, Object.class);
	}

	protected KDCallFuncN(Object target, String selector_, Class<?>... paramTypes) {
		super(target, selector_, paramTypes);
	}

	@Override
	protected void execute() {
		call(target);
	}
}
