/*
 * Gives each thread its own PoolHolder through a ThreadLocal, so each pool inside it is used by
 * one thread only and needs no lock.
 */
package org.kd.types.util;

import org.kd.types.CGAffineTransform;
import org.kd.utils.pool.OneClassPool;

/**
 * Pools of small geometry objects, one set per thread (touch conversion and drawing may run on
 * different threads).
 */
public final class PoolHolder {
	private static final ThreadLocal<PoolHolder> instance = new ThreadLocal<PoolHolder>() {
		@Override
		protected PoolHolder initialValue() {
			return new PoolHolder();
		}
	};

	public static PoolHolder getInstance() {
		return instance.get();
	}

	/**
	 * A transform taken from this pool must be freed on the same thread; freed on another thread,
	 * it goes into that thread's pool instead.
	 */
	private final OneClassPool<CGAffineTransform> transformPool = new OneClassPool<CGAffineTransform>() {
		@Override
		protected CGAffineTransform allocate() {
			return new CGAffineTransform();
		}
	};

	private PoolHolder() {
	}

	public OneClassPool<CGAffineTransform> getCGAffineTransformPool() {
		return transformPool;
	}
}
