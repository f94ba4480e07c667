/*
 * Recognises quoted strings in three forms (triple, doubled and single quotes) and returns their
 * text as a value token.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static com.alvefen.core.data.charreader.BufferedCharReader.SearchResult.found;

public class RawSsdStringToken
	extends RawSsdToken<@NonNull String> {

	public RawSsdStringToken(@NonNull SsdPosition pos, @NonNull String value)
		throws IOException {
		super(RawSsdTokenType.value, pos, value);
	}

	public static @Nullable RawSsdStringToken parse(@NonNull RawSsdTokenReader tokenizer)
		throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		// The openers are checked longest first, since three quotes would also match the shorter
		// ones. Triple-quoted text ends at the next three quotes and is taken raw: escapes are not
		// processed and indentation after line breaks is kept.
		if (in.startsWith("\"\"\"", true) == found) {
			String str = tokenizer.readString("\"\"\"", false, false);
			return new RawSsdStringToken(tokenizer.pos(), str);
		}
		if (in.startsWith("\"\"", true) == found) {
			// "" followed by a blank, a separator or the end of input is the empty string, not an
			// opener. Followed by a line break it opens the multi-line text.
			in.mark();
			int next = in.read();
			in.undoRead();
			if (next < 0 || " \t,;)]}".indexOf(next) >= 0)
				return new RawSsdStringToken(tokenizer.pos(), "");
			// Doubled and single-quoted text process escapes, and after each line break the
			// following indentation is skipped up to a column derived from where the token
			// started.
			String str = tokenizer.readString("\"\"", true, true);
			return new RawSsdStringToken(tokenizer.pos(), str);
		}
		if (in.startsWith("\"", true) == found) {
			String str = tokenizer.readString("\"");
			return new RawSsdStringToken(tokenizer.pos(), str);
		}
		return null;
	}

}
