// Stand-in for AndEngine (outside game engine, not available here): thrown by members a subclass refuses.
package org.andengine.util.exception;

public class MethodNotSupportedException extends RuntimeException {
	public MethodNotSupportedException() {
	}

	public MethodNotSupportedException(final String pMessage) {
		super(pMessage);
	}
}
