/*
 * Minimal deque contract; LogSender uses it as its task queue.
 */
package com.draviria.publish.external.cedarsoftware.util.io.android;

public interface MyDeque<E> {
	void addFirst(E e);
	void push(E e);
	void clear();
	boolean isEmpty();
	int size();
	E removeFirst();
	E removeLast();
}
