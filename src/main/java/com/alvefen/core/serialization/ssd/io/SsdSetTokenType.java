/*
 * Enumerates the bracket pairs that can open and close a set, each stored as its opening and
 * closing Unicode code points.
 */
package com.alvefen.core.serialization.ssd.io;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum SsdSetTokenType {
	parentheses('(',')'),
	curlyBraces('{','}'),
	squareBrackets('[',']'),
	angleBrackets('<','>'),
	guillemets('«','»'),
	tortoiseShells('〔','〕'),
	;
	final @NonNull int openCp,closeCp;

	SsdSetTokenType(@NonNull int openCp, @NonNull int closeCp) {
		this.openCp=openCp;
		this.closeCp=closeCp;
	}
	
	public int openCodePoint() {
		return openCp;
	}
	
	public int closeCodePoint() {
		return closeCp;
	}
	
	/**
	 * Appends code points rather than chars so every pair prints intact; e.g. curlyBraces prints
	 * "Set{}".
	 */
	public @NonNull String toString() {
		return new StringBuilder("Set").appendCodePoint(openCp).appendCodePoint(closeCp).toString();
	}
}
