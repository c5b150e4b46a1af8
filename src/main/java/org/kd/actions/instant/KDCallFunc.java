/*
 * Defines an instant action that invokes a reflected method once; subclasses only change which
 * arguments execute passes to call. KDScheduler also uses the findMethod and invoke helpers to
 * call scheduled methods by name. Missing methods, and failed calls of the caught kinds, are
 * printed rather than thrown.
 */
package org.kd.actions.instant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.kd.actions.base.KDAction;

/**
 * Calls a public method by name, once, when it runs: KDCallFunc calls m(), KDCallFuncN
 * m(Object node) and KDCallFuncND m(Object node, Object data). The method is looked up when the
 * action is made; if there is none, the action does nothing.
 */
public class KDCallFunc extends KDAction {
	protected Object targetCallback;
	protected String selector;
	private Method invocation;

	public static KDCallFunc action(Object target, String selector) {
		return new KDCallFunc(target, selector);
	}

	/**
	 * paramTypes must match the arguments that execute later passes, because the method is found
	 * by its exact parameter types.
	 */
	protected KDCallFunc(Object target, String selector_, Class<?>... paramTypes) {
		super(0);
		targetCallback = target;
		selector = selector_;
		invocation = null;

		if (target != null && selector_ != null) {
			invocation = findMethod(target, selector_, paramTypes);
		}
	}

	/** target's public method selector(paramTypes), made accessible; null when there is none. */
	public static Method findMethod(Object target, String selector, Class<?>... paramTypes) {
		try {
			// getMethod finds only public methods, inherited ones included. A method whose
			// parameter type is narrower than the one asked for, such as m(String) when
			// Object.class is given, does not match.
			Method m = target.getClass().getMethod(selector, paramTypes);
			m.setAccessible(true);
			return m;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Calls method on target with args; a failure is printed. */
	public static void invoke(Object target, Method method, Object... args) {
		try {
			// An exception thrown by the called method arrives wrapped in
			// InvocationTargetException and is only printed.
			method.invoke(target, args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	protected KDCallFunc(Object target, String selector_) {
		this(target, selector_, new Class<?>[0]);
	}

	@Override
	public void update(float t) {
		execute();
	}

	protected void execute() {
		call();
	}

	protected void call(Object... args) {
		if (invocation == null)
			return;
		invoke(targetCallback, invocation, args);
	}
}
