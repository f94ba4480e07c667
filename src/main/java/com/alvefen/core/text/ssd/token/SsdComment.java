/*
 * Recognizes a '#' and skips the rest of the line, returning one shared token that counts as a
 * separator.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdComment implements SsdToken {
	
	/**
	 * The private constructor makes singleton the only instance.
	 */
	private SsdComment() {}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Comment[]";
	}
	
	@Override
	public boolean isSeparator() {
		return true;
	}
	
	public static final @NonNull SsdComment singleton = new SsdComment();

	public static final @NonNull SaTokenParser<@NonNull SsdToken> parser = new SaTokenParser<>() {

		@Override
		public SaTokenParser.@NonNull Match matches(@NonNull ParserSpi<@NonNull SsdToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			// Only the first buffered code point is checked, whatever the size of the buffer.
			if (buffer.peek(0) == '#')
				return SaTokenParser.Match.yes;
			return SaTokenParser.Match.no;
		}
		
		@Override
		public @NonNull SsdComment parse(@NonNull ParserSpi<@NonNull SsdToken> state) {
			@NonNull BufferedCpReader buffer = state.parsingBuffer();
			// Skip the rest of the line
			while (buffer.hasMore() && buffer.peek() != '\n')
				buffer.skip(1);
			// The loop stops before the newline, so the '\n' stays in the buffer for the next
			// parser.
			return singleton;
		}
		
	};

}
