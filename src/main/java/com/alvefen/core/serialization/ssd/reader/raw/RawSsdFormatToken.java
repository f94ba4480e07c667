/*
 * Recognises a format string opened by "$[" and produces a token whose value is the whole text,
 * brackets included.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static com.alvefen.core.data.charreader.BufferedCharReader.SearchResult.found;

public class RawSsdFormatToken
	extends RawSsdToken<@NonNull String> {

	public RawSsdFormatToken(@NonNull SsdPosition pos, @NonNull String value)
		throws IOException {
		super(RawSsdTokenType.formatString, pos, value);
	}

	public static @Nullable RawSsdFormatToken parse(@NonNull RawSsdTokenReader tokenizer)
		throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		if (in.startsWith("$[", true) == found) {
			// readString resolves escapes, so "\]" puts a bracket inside the text without ending
			// it: $[a\]b] gives the value $[a]b].
			String str = tokenizer.readString("]");
			return new RawSsdFormatToken(tokenizer.pos(), "$["+str+"]");
		}
		// Null tells readToken to try the next parser.
		return null;
	}
}
