/*
 * Collects exception text in one string, newest first, each entry tagged "[n]"; print gives "OK"
 * when empty and cuts anything over 1000 characters to 1000 plus " ...".
 */
package com.tellevan.strategylibrary.messaging;

public class ThrowedExceptions {
	/**
	 * Static, so shared by every instance; it rises only when an entry goes into an empty record,
	 * e.g. from 1: "[1]a", then "[2]b [1]a", then "[2]c [2]b [1]a".
	 */
	static int orderCounter = 1;
	String savedException = null;
	private int getLineCount() {
		if (this.savedException == null) {
			return 0;
		} else {
			return this.savedException.split("[\n|\r]").length;
		}
	}
	
	public void append( final String exceptionString) {
		final String tmpLine = "[" + orderCounter + "]" + exceptionString;
		if (savedException == null) {
			savedException = tmpLine;
			orderCounter++;
		} else {
			savedException = new String(tmpLine  + " " + savedException);
		}
	}
	
	public void clear() {
		this.savedException = null;
	}
	
	public String get()  {
		return savedException;
	}
	
	public boolean isSet()  {
		return savedException != null;
	}
	
	public String print() {
		String realText = "OK";
		if (this.savedException != null) {
			if (this.savedException.length() > 1000) {
				realText = this.savedException.substring(0, 1000) + " ...";
			} else {
				realText = this.savedException;
			}
		}
		return realText;
	}

}
