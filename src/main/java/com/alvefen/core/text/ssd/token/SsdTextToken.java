/*
 * Holds a literal string token and the two parsers that build it from double-quoted and
 * single-quoted text. Both parsers leave scanning to SsdParser and only turn the scanned text into
 * a token. When the buffer first holds one code point, the double-quoted parser records the
 * leading-space count from the parser state, and it later uses that count to strip indentation
 * from every line after the first. The single-quoted parser keeps the text unchanged, and the
 * token's text, value and textValue are all the same string, typed as a Java string.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.ParserState;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdTextToken implements SsdTypedValueToken<String> {
	private final @NonNull String text;
	
	public SsdTextToken(@NonNull String text) {
		this.text = text;
	}
	
	public @NonNull String text() {
		return this.text;
	}

	@Override
	public @NonNull String textValue() {
		return this.text;
	}

	@Override
	public @NonNull String value() {
		return this.text;
	}

	@Override
	public @NonNull Type<String> valueType() {
		return JavaTypes.string;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Text[" + text + "]";
	}

	@Override
	@Pure
	public int hashCode() {
		return this.text.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof SsdTextToken)
			return ((SsdTextToken)obj).text.equals(this.text);
		return false;
	}

	/**
	 * Per-parser state holding the indentation measured when a double-quoted text starts; reset
	 * sets it back to zero and returns the same instance.
	 */
	private static class LeadingSpaces implements ParserState {
		private int spaces;
		
		public LeadingSpaces(int spaces) {
			this.spaces = spaces;
		}
		
		@Override
		public @Nullable LeadingSpaces reset() {
			this.spaces = 0;
			return this;
		}
	}
	
	public final static @NonNull SsdParser parser = new SsdParser("\"",(idx,ch)->true,34) {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "Text";
		}
		
		
		
		public @NonNull Match matches(@NonNull ParserSpi<@NonNull SsdToken> state) {
			if (state.bufferSize() == 1)
				state.setParserState(this,new LeadingSpaces(state.leadingSpaces()));
			return super.matches(state);
		}




		// Strips up to amount columns of leading spaces and tabs, where a tab advances to the next
		// multiple of 4; with amount 6, "\t  x" becomes "x", while "\t\tx" reaches column 8 on the
		// second tab and keeps "\tx".
		private final @NonNull String removeLeadingWhitespace(@NonNull String str,int amount) {
			int start = 0;
			boolean done = false;
			int measured = 0;
			while (!done && start < str.length()) {
				char ch = str.charAt(start);
				if (ch == '\t') {
					measured = (measured / 4 + 1) * 4;
					if (measured <= amount)
						start++;
					else
						done = true;
				}
				else if (ch == ' ') {
					measured++;
					if (measured <= amount)
						start++;
					else
						done = true;
				}
				else {
					done = true;
				}
			}
			return str.substring(start);
		}
		
		@Override
		protected @NonNull SsdToken toToken(@NonNull ParserSpi<@NonNull SsdToken> state,@NonNull String text) {
			// Continuation lines may be indented up to four columns past where the text began, and
			// the first line is kept as written; String.split drops trailing empty lines.
			int leading = state.getParserState(this, LeadingSpaces.class).spaces + 4;
			boolean first = true;
			@NonNull StringBuilder sb = new StringBuilder(text.length());
			for (@NonNull String line : text.split("\n")) {
				if (first) {
					sb.append(line);
					first = false;
				} else {
					sb.append("\n");
					sb.append(removeLeadingWhitespace(line,leading));
				}
			}
			return new SsdTextToken(sb.toString());
		}
	};
	
	public final static @NonNull SsdParser sqParser = new SsdParser("'",(idx,ch)->true,39) {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "Text";
		}

		@Override
		protected @NonNull SsdToken toToken(@NonNull ParserSpi<@NonNull SsdToken> state, @NonNull String text) {
			return new SsdTextToken(text);
		}
	};
}
