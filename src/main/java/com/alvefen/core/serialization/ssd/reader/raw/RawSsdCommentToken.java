package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import static com.alvefen.core.data.charreader.BufferedCharReader.SearchResult.found;

public class RawSsdCommentToken
	extends RawSsdToken<@NonNull String> {
	public RawSsdCommentToken(@NonNull SsdPosition pos, @NonNull String value)
		throws IOException {
		super(RawSsdTokenType.comment, pos, value);
	}

	/**
	 * Returns null, with nothing read, when none of the three comment openers match.
	 */
	public static @Nullable RawSsdCommentToken parse(@NonNull RawSsdTokenReader tokenizer)
		throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		// Line comments ('#' or '//') skip the blanks after the marker and run to the newline.
		if (in.startsWith("#", true) == found) {
			tokenizer.skipLeadingWhiteSpace();
			// A backslash right before the newline is read as an escape, so the comment continues
			// onto the next line with its indentation dropped.
			String str = tokenizer.readString("\n");
			return new RawSsdCommentToken(tokenizer.pos(), str);
		}
		if (in.startsWith("//", true) == found) {
			tokenizer.skipLeadingWhiteSpace();
			String str = tokenizer.readString("\n");
			return new RawSsdCommentToken(tokenizer.pos(), str);
		}
		if (in.startsWith("/*", true) == found) {
			String str = tokenizer.readString("*/");
			return new RawSsdCommentToken(tokenizer.pos(), str.trim());
		}
		return null;
	}
}
