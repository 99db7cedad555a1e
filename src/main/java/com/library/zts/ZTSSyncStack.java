/*
 * A Stack whose listed operations lock on the instance. pushIfNotThere holds that lock across its
 * contains check and push, so two threads passing an equal item cannot both add it.
 */
package com.library.zts;

import java.util.Stack;

public class ZTSSyncStack<E> extends Stack<E>{

	private static final long serialVersionUID = -1552026468180217452L;

	@Override
	public synchronized boolean contains(Object item) {
		return super.contains(item);
	}

	@Override
	public synchronized boolean empty() {
		return super.empty();
	}

	@Override
	public synchronized E peek() {
		return super.peek();
	}

	@Override
	public synchronized E pop() {
		return super.pop();
	}

	@Override
	public synchronized E push(E item) {
		return super.push(item);
	}

	/** fügt item nur dann ein, wenn dieser Stack das Item noch nicht hat, Kollisionen überspringen **/
	synchronized public void pushIfNotThere(E item) {
		if(!contains(item)) {
			push(item);
		}
	}


	@Override
	public synchronized int search(Object item) {
		return super.search(item);
	}

}
