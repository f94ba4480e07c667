/*
 * Parses a ${...} reference from the raw SSD tokenizer into a token that is tagged as a format
 * string, not as a reference.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.data.charreader.BufferedCharReader;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RawSsdVariableRefToken extends RawSsdToken<String> {

	public RawSsdVariableRefToken(@NonNull SsdPosition pos, @NonNull String value) throws IOException {
		super(RawSsdTokenType.formatString, pos, value);
	}

	/**
	 * Returns null when the input does not begin with ${. Otherwise the text up to the closing
	 * brace becomes the token value, and the position is taken after that read.
	 */
	public static @Nullable RawSsdVariableRefToken parse(@NonNull RawSsdTokenReader tokenizer) throws IOException {
		@NonNull BufferedCharReader in = tokenizer.in();
		if (in.startsWith("${",true)==BufferedCharReader.SearchResult.found) {
			@NonNull String content = tokenizer.readString("}");
			return new RawSsdVariableRefToken(tokenizer.pos(),content);
		}
		return null;
	}

}
