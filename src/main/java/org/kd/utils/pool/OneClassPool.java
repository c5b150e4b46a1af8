/*
 * A stack of freed objects: get pops the one freed last, or calls allocate when the stack is
 * empty.
 */
package org.kd.utils.pool;

import java.util.ArrayList;

/**
 * Keeps freed objects of one class for reuse. Not thread safe: use one pool per thread
 * (see PoolHolder).
 */
public abstract class OneClassPool<T> {
	private final ArrayList<T> objs = new ArrayList<T>();

	protected abstract T allocate();

	public T get() {
		int n = objs.size();
		if (n == 0)
			return allocate();
		return objs.remove(n - 1);
	}

	public void free(T obj) {
		// Objects are kept as they are when freed, so get may return one in its old state; null is
		// ignored.
		if (obj != null)
			objs.add(obj);
	}
}
