// Stand-in for AndEngine (outside game engine, not available here): a Text was given more characters than it can hold.
package org.andengine.entity.text.exception;

public class OutOfCharactersException extends RuntimeException {
	public OutOfCharactersException(final String pMessage) {
		super(pMessage);
	}
}
