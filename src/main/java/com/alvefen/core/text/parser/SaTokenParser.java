/*
 * Contract for one token recognizer: matches is polled as the buffer grows and answers no,
 * possible or yes, then parse builds the token. An end-marker parser stops all parsing once it
 * completes.
 */
package com.alvefen.core.text.parser;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.ssd.token.SsdToken;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SaTokenParser<@NonNull T extends @Nullable Object> {
  public enum Match { no,possible,yes }
	public @NonNull Match matches(@NonNull ParserSpi<T> state);
	public @NonNull T parse(@NonNull ParserSpi<T> state);
	
	public default boolean isEndMarker() {
		return false;
	}
	
	/**
	 * Prefix test for a fixed sequence. For token ---, a buffer of -- is possible, or no at end of
	 * input, and --- is yes.
	 */
	public static @NonNull Match matchesToken(@NonNull ParserSpi<@NonNull SsdToken> state, int @NonNull [] token) {
		@NonNull BufferedCpReader buffer = state.parsingBuffer();

		int size = buffer.size();
		  
		boolean atEnd = state.isStreamAtEnd();
		if ( size < token.length ) {
			if ( !atEnd && buffer.equals(0, token, 0, size))
				return Match.possible;
			else 
				return Match.no;
		}
		  
		if ( buffer.equals(0, token, 0, token.length))
			return Match.yes;
		else
			return Match.no;
	}
}
