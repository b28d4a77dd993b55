package org.garbenex.pool;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

/**
 * A pool of reusable objects.
 * 
 * 
 */
@SuppressWarnings("javadoc")
public abstract class ObjectPool<T> {
	/** The idle objects. */
	protected BlockingQueue<T> pool;

	public ObjectPool(BlockingQueue<T> pool) {
		this.pool = pool;
	}

	/** Returns a valid idle object, or a new one when none is idle. */
	public T get() {
		T t;
		while ((t = pool.poll()) != null) {
			t = validate(t);
			if (t != null) {
				return t;
			}
		}
		return create();
	}

	/** Returns the object to the pool, or discards it when the pool is full. */
	public void put(T t) {
		if (!pool.offer(t)) {
			discard(t);
		}
	}

	/** Discards all idle objects. */
	public void invalidate() {
		ArrayList<T> idle = new ArrayList<>();
		pool.drainTo(idle);
		for (T t : idle) {
			discard(t);
		}
	}

	/** Returns the object when it can be used still, otherwise null. */
	protected abstract T validate(T t);

	protected abstract T create();

	protected abstract void discard(T t);

	public abstract void resize(int size);
}
