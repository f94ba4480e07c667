/*
 * Enumerates the bracket pairs that can open and close a set. Each constant stores the Unicode
 * code points of its opening and closing character.
 */
package com.alvefen.core.serialization.ssd.reader;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum SsdSetTokenType {

	parentheses(0x28,0x29),
	curlyBraces(0x7b,0x7d),
	squareBrackets(0x5b,0x5d),
	angleBrackets(0x3c,0x3e),
	guillemets(0xab,0xbb),
	tortoiseShells(0x3014,0x3015),
	;

	/**
	 * Code points, not chars, so that a pair outside the 16-bit range would still fit.
	 */
	final @NonNull int openCp,closeCp;

	SsdSetTokenType(@NonNull int openCp,@NonNull int closeCp) {
		this.openCp = openCp;
		this.closeCp = closeCp;
	}

	public int openCodePoint() {
		return openCp;
	}

	public int closeCodePoint() {
		return closeCp;
	}
	/**
	 * Yields "Set" followed by the opening and closing characters themselves.
	 */
	@Override
	public @NonNull String toString() {
		return new StringBuilder("Set")
				.appendCodePoint(openCp)
				.appendCodePoint(closeCp)
				.toString();
	}
}
