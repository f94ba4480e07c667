/*
 * Recognizes a ${...} variable reference in the reader's input and wraps the enclosed text as a
 * token.
 */
package com.alvefen.core.serialization.ssd.io.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.io.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdVariableRefToken extends RawSsdToken<String> {

	public RawSsdVariableRefToken(@NonNull SsdPosition pos, @NonNull String value)
	throws IOException {
		// Tagged formatString, not reference, so consumers switching on the type see it as a
		// format string.
		super(RawSsdTokenType.formatString,pos,value);
	}

	public static @Nullable RawSsdVariableRefToken parse(@NonNull RawSsdTokenReader tokenizer)
	throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		if (in.startsWith("${", true) == BufferedCharReader.SearchResult.found) {
			// Reads up to the closing brace, and pos() is taken afterward, so the position follows
			// the reference text.
			String str = tokenizer.readString("}");
			return new RawSsdVariableRefToken(tokenizer.pos(),str);
		}
		// Null means the input does not start with "${".
		return null;
	}
}
