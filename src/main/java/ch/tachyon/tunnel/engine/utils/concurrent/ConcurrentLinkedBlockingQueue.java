package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A bounded blocking queue: put blocks while it is full, offer returns false when it is full, poll
 * returns null when it is empty.
 */
public class ConcurrentLinkedBlockingQueue<E> extends ArrayBlockingQueue<E> {

	public ConcurrentLinkedBlockingQueue(int capacity, boolean fair) {
		super(capacity, fair);
	}
}
