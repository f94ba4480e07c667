/*
 * Recognizes a single-quoted value in the reader's input and wraps the quoted text as a value
 * token.
 */
package com.alvefen.core.serialization.ssd.io.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.io.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdTypedValueToken extends RawSsdToken<String> {

	public RawSsdTypedValueToken(@NonNull SsdPosition pos, @NonNull String value)
	throws IOException {
		super(RawSsdTokenType.value,pos, value);
	}

	public static @Nullable RawSsdTypedValueToken parse(@NonNull RawSsdTokenReader tokenizer)
	throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		if (in.startsWith("'", true) == BufferedCharReader.SearchResult.found) {
			String str = tokenizer.readString("'");
			// The position comes from pos() after readString has run, so it is where reading
			// stopped, not where the quote began.
			return new RawSsdTypedValueToken(tokenizer.pos(),str);
		}
		// Null means the input does not start with a quote here.
		return null;
	}
}
