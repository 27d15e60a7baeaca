/*
 * LinkedList whose push appends at the tail, so push followed by removeFirst is FIFO.
 */
package com.draviria.publish.external.cedarsoftware.util.io.android;

import java.util.LinkedList;

public class MyLinkedList<E>  extends LinkedList<E> implements MyDeque<E>{

	public void push(E e) {
		addLast(e);
	}

}
