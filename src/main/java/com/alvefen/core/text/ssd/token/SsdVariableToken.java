/*
 * Represents a $[...] substitution, made of a value token (usually a reference) and optional
 * option tokens, and supplies the nested parser that builds it. The parser claims input once "$["
 * is seen and hands the inside to a child parser set until a ']' terminator. makeElement turns the
 * collected children into a variable token, or into raw text when the brackets are empty. At print
 * time a reference is looked up in the FormatStringState data source and rendered by the first
 * option that yields text, or else by the value's printable, throwable or toString form; any other
 * value token prints its literal text.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.cache.LruCache;
import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.io.StringPrintWriter;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.impl.NestedParser;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.core.util.WebUtil;

import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdVariableToken implements SsdToken {
	/**
	 * Either an SsdReferenceToken naming data to look up at print time, or a literal value whose
	 * text is printed as is.
	 */
	private final @NonNull SsdTypedValueToken<?> rvalue;
	private final @NonNull List<@NonNull SsdOptionToken> options;
	
	
	public SsdVariableToken(@NonNull String text) {
		this(new SsdReferenceToken(text));
	}
	
	public SsdVariableToken(@NonNull String text,@NonNull List<@NonNull SsdOptionToken> options) {
		this(new SsdReferenceToken(text),options);
	}
	
	public SsdVariableToken(@NonNull SsdTypedValueToken<?> rvalue) {
		this.rvalue = rvalue;
		this.options = Collections.emptyList();
	}
	
	public SsdVariableToken(@NonNull SsdTypedValueToken<?> rvalue,@NonNull List<@NonNull SsdOptionToken> options) {
		this.rvalue = rvalue;
		this.options = options;
	}

	public @NonNull SsdTypedValueToken<?> value() {
		return this.rvalue;
	}

	public @NonNull List<@NonNull SsdOptionToken> options() {
		return this.options;
	}
	
	public boolean hasOptions() {
		return !options.isEmpty();
	}
	

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "$" + this.rvalue + options;
	}

	@Override
	@Pure
	public int hashCode() {
		return this.rvalue.hashCode() * 13 + this.options.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull SsdVariableToken comp)
			return comp.rvalue.equals(this.rvalue)
					&& comp.options.equals(this.options);
		return false;
	}
	
	/**
	 * Picks the print level used for TextPrintable values: the first "level" option carrying a
	 * value wins and is parsed with Level.valueOf, while a "level" key without a value is skipped
	 * and the search goes on.
	 */
	private @NonNull Level level(@NonNull Level defaultLevel) {
		for (var option : options) {
			@Nullable Object key = option.hasKey() ? option.key() : null;
			@Nullable SsdTypedValueToken<?> value = option.hasValue() ? option.valueToken() : null;
			if (key instanceof @NonNull MultiPartName m) {
				var keyStr = m.toString();
				switch (keyStr) {
				case "level":
					if (value != null)
						return Level.valueOf(value.textValue());
					break;
				}
			}
		}
		return defaultLevel;
	}
	
	/**
	 * Returns the result of the first option, in option order, whose key is a recognised name;
	 * unknown keys fall through the switch and the loop moves on. Null means no option produced
	 * text, either because none matched or because date or time had no pattern, and print then
	 * falls back to the value's own form.
	 */
	private @Nullable String format(
			@NonNull ActorContext ctx,
			@NonNull Object value) {
		for (var option : options) {
			@Nullable Object optKey = option.hasKey() ? option.key() : null;
			@Nullable SsdTypedValueToken<?> optValue = option.hasValue() ? option.valueToken() : null;
			if (optKey instanceof @NonNull MultiPartName keyName) {
				var keyStr = keyName.toString();
				switch (keyStr) {
				case "str":
					if (optValue == null) 
						return value.toString();
					// The option value is the format pattern and the looked-up value its single
					// argument; for example, pattern "%05d" with 42 gives "00042".
					return String.format(
							optValue.textValue(),
							value
					);
				case "htmlEncode":
					return WebUtil.htmlEncode(value.toString());
				case "htmlDecode":
					return WebUtil.htmlDecode(value.toString());
				case "urlEncode":
					return WebUtil.urlEncode(value.toString());
				case "urlDecode":
					return WebUtil.urlDecode(value.toString());
				case "date":
				case "time":
					if (optValue != null) {
						@NonNull String dfkey = optValue.textValue();
						// Formatters are cached by pattern string, so repeated prints with the
						// same pattern reuse one instead of building it again.
						@Nullable DateTimeFormatter df = dateFormatters.tryGetFromCache(dfkey);
						if (df != null)
							return df.format((TemporalAccessor)value);
						
						@Nullable DateTimeFormatter newDf = DateTimeFormatter.ofPattern(dfkey);
						dateFormatters.addToCache(dfkey, newDf);
						return newDf.format((TemporalAccessor)value);
					}
					return null;
				case "convert":
					// Converts from the value's runtime type to a string through the type system,
					// using the actor context.
					return JavaTypes.string.convert(ctx, Type.valueOf(value), value);
				}
			}
		}
		return null;
	}
	
	@Override
	public void print(
			@NonNull ActorContext ctx, 
			@NonNull TextPrinter pw,
			@NonNull Level level,
			@NonNull FormatStringState mode
	) {
		if (rvalue instanceof SsdReferenceToken t) {
			// At DEBUG or finer, the reference itself is printed in parentheses before the
			// resolved value.
			if (level.lessThanOrEqualTo(Level.DEBUG)) 
				pw.startStyle(ConsoleStyle.FgColor.white)
				.print("(" + this.rvalue.toString() + ")")
				.startStyle(ConsoleStyle.FgColor.normal);
			@NonNull MultiPartName key = t.value();
			// When the lookup yields null, the text "null" is printed instead.
			@Nullable Object value = mode.dataSource.tryGetValue(ctx,key,JavaTypes.object);
			if (value != null) {
				@Nullable String formatted = format(ctx,value);
				if (formatted != null)
					pw.print(formatted);
				else if (value instanceof TextPrintable t2)
					pw.print(level(level),t2); 
				else if (value instanceof Throwable t2)
					pw.print(StringPrintWriter.toString(t2));
				else
					pw.print(value.toString());
			}
			else
				pw.print("null");
		} else {
			pw.print(this.rvalue.textValue());
		}
	}

	private final static @NonNull LruCache<@NonNull String,@NonNull DateTimeFormatter> dateFormatters = new LruCache<>(10);
	/**
	 * Child parsers used between "$[" and "]": the terminator consumes the closing bracket, and
	 * the others parse the value and option tokens inside.
	 */
	private final static @NonNull ParserSet<SsdToken> childParser = new ParserSet<SsdToken>(Arrays.asList(
			new SsdTerminatorToken.TerminatorTokenParser(ch->ch == ']',true),
			SsdEscapedValueToken.parser,
			SsdReferenceToken.parser,
			SsdDecimalToken.parser,
			SsdTextToken.parser,
			SsdDataToken.b64Parser,
			SsdDataToken.b64UrlParser,
			SsdDataToken.hexParser,
			SsdOptionToken.parser,
			SsdWhitespaceToken.parser
	)) {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "VarChildParser";
		}

		@Override
		protected @Nullable SsdToken handleExtra(@NonNull ParserSpi<@NonNull SsdToken> state) {
			@Nullable String extra = state.tryConsumeExtra();
			if (extra != null)
				return new SsdRawTextToken(extra);
			return null;
		}
		
		@Override
		protected boolean collapseToken(@NonNull ParserSpi<@NonNull SsdToken> state, @NonNull SsdToken token) {
			// Escaped values hand their text to the pending extra text that handleExtra later
			// emits; whitespace is collapsed with nothing added.
			if (token instanceof SsdEscapedValueToken e) {
				state.addExtra(e.text());
				return true;
			}
			if (token instanceof SsdWhitespaceToken)
				return true;
			return false;
		}
	};
	
	
	public final static @NonNull NestedParser<SsdToken> parser = new NestedParser<>() {
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "Variable";
		}

		@Override
		public @NonNull Match matches(@NonNull ParserSpi<@NonNull SsdToken> state) {
			int size = state.parsingBuffer().size();
			BufferedCpReader buffer = state.parsingBuffer();
			// A lone "$" only counts as possible, and "$" followed by "[" is a match; "$x" gives
			// no at size 2.
			if (size == 1 && buffer.peek(0) == '$')
				return Match.possible;
			if (size == 2 && buffer.peek(1) == '[')
				return Match.yes;
			return Match.no;
		}

		@Override
		public @NonNull SsdToken parse(@NonNull ParserSpi<@NonNull SsdToken> state) {
			// A "$" alone is parsed only at the end of the input, where it stays "$".
			if (state.parsingBuffer().size() == 1) {
				state.parsingBuffer().skip(1);
				return new SsdRawTextToken("$");
			}
			return super.parse(state);
		}

	    @Override
		protected @NonNull ParserSet<SsdToken> childParsers() {
			return childParser;
		}

		@Override
		protected @NonNull SsdToken makeElement(@NonNull MutableTypedList<@NonNull SsdToken> children) {
			// The closing terminator is removed first, so its presence tells "$[]" apart from
			// input that ended before "]".
			@Nullable SsdTerminatorToken terminator = children.tryConsumeLast(SsdTerminatorToken.class);
			if (children.isEmpty()) {
				if (terminator != null)
					return new SsdRawTextToken("$[]");
				else
					return new SsdRawTextToken("$[");
			}
			// The first remaining child must be a value token and every later one an option token;
			// for example, children [reference, option, terminator] give a variable with one
			// option.
			@NonNull SsdTypedValueToken<?> key = children.consumeFirst(SsdTypedValueToken.class);
				
			if (children.isEmpty()) {
				return new SsdVariableToken(key);
			}
			
			@NonNull List<SsdOptionToken> options = new ArrayList<>(children.size());
			while (!children.isEmpty())
			{
				options.add(children.consumeFirst(SsdOptionToken.class));
			}
			return new SsdVariableToken(key,options);
			
		}

	};
}
