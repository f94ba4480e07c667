/*
 * Four filter outcomes: accept() tells whether the value passes, and canContinue() is false only
 * for rejectMessage.
 */
package com.alvefen.core.lang;

public enum StreamFilterResponse {
	rejectMessage(false),
	acceptMessage(true),
	rejectElement(false),
	acceptElement(true);
	
	private final boolean accept;
	
	private StreamFilterResponse(boolean  accept) {
		this.accept = accept;
	}
	
	public boolean accept() {
		return accept;
	}
	
	public boolean canContinue() {
		return this != rejectMessage;
	}

}
