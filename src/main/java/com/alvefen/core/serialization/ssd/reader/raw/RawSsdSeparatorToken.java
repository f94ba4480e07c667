/*
 * Turns a single comma or semicolon, or a run of whitespace, into a separator token. All of them
 * carry the newEntry token type, and the SeparatorType records which kind was seen.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdSeparatorToken
	extends RawSsdToken<RawSsdSeparatorToken.SeparatorType> {

	public enum SeparatorType {
		newline,
		comma,
		semicolon,
		whitespace,
	}

	public RawSsdSeparatorToken(@NonNull SsdPosition pos, @NonNull SeparatorType value)
		throws IOException {
		super(RawSsdTokenType.newEntry, pos, value);
	}

	/**
	 * Reads one code point under a mark and commits it for a separator, undoing it otherwise, so a
	 * null result leaves the input unchanged.
	 */
	public static @Nullable RawSsdSeparatorToken parse(@NonNull RawSsdTokenReader tokenizer)
		throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		int ch;
		in.mark();
		ch = in.read();
		if (ch < 0) {
			in.commitRead();
			return null;
		}
		if (ch == ',') {
			in.commitRead();
			return new RawSsdSeparatorToken(tokenizer.pos(), SeparatorType.comma);
		}
		if (ch == ';') {
			in.commitRead();
			return new RawSsdSeparatorToken(tokenizer.pos(), SeparatorType.semicolon);
		}
		if (!Character.isWhitespace(ch)) {
			in.undoRead();
			return null;
		}
		in.commitRead();
		boolean done = false;
		// Line breaks count as whitespace here, so any mix of spaces and newlines up to the next
		// non-whitespace character or the end of input makes one whitespace token.
		while (!done) {
			in.mark();
			ch = in.read();
			if (ch < 0) {
				done = true;
				in.commitRead();
			} else if (Character.isWhitespace(ch)) {
				in.commitRead();
			} else {
				done = true;
				in.undoRead();
			}
		}
		return new RawSsdSeparatorToken(tokenizer.pos(), SeparatorType.whitespace);
	}
}
