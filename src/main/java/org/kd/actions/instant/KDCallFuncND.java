/*
 * Adds a fixed data object, captured at creation, as a second argument; the method must take
 * exactly (Object, Object).
 */
package org.kd.actions.instant;

/**
 * Calls m(Object node, Object data) on the callback target, with the node the action runs on
 * and the data given when the action was made.
 */
public class KDCallFuncND extends KDCallFuncN {
	private final Object data;

	public static KDCallFuncND action(Object target, String selector, Object d) {
		return new KDCallFuncND(target, selector, d);
	}

	protected KDCallFuncND(Object target, String selector_, Object d) {
		super(target, selector_, Object.class, Object.class);
		data = d;
	}

	@Override
	protected void execute() {
		// The same data object is passed on every run of the action.
		call(target, data);
	}
}
