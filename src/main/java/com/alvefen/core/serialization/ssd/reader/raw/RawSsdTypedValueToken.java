/*
 * Parses a single-quoted value from the raw SSD tokenizer into a token that is tagged as a plain
 * value.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdTypedValueToken extends RawSsdToken<String> {
	public RawSsdTypedValueToken(@NonNull SsdPosition pos, @NonNull String value) throws IOException {
		super(RawSsdTokenType.value, pos, value);
	}

	/**
	 * Returns null without reading any content when the input does not start with a single quote,
	 * so callers can try other parsers. Otherwise the text up to the closing quote becomes the
	 * value, and the position is taken after that read.
	 */
	public static @Nullable RawSsdTypedValueToken parse(@NonNull RawSsdTokenReader tokenizer) throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		if (in.startsWith("'",true)==BufferedCharReader.SearchResult.found) {
			@NonNull String content = tokenizer.readString("'");
			return new RawSsdTypedValueToken(tokenizer.pos(),content);
			
		}
		return null;
	}
	
}
