/*
 * Holds a bracketed list of typed values parsed from SSD text, along with one element type and a
 * flag for nulls. The nested valueGroupParser opens on a lone '[' in the buffer. childParser then
 * tokenizes booleans, text, data, decimals, nulls and whitespace until a ']' terminator.
 * makeElement drops that terminator and hands the remaining tokens to the constructor, which casts
 * each one to a typed value token. The typed accessors compare the recorded type by identity
 * before casting the stored list.
 */
package com.alvefen.core.text.ssd.query;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.parser.impl.NestedParser;
import com.alvefen.core.text.ssd.token.SsdBooleanToken;
import com.alvefen.core.text.ssd.token.SsdDataToken;
import com.alvefen.core.text.ssd.token.SsdDecimalToken;
import com.alvefen.core.text.ssd.token.SsdEscapedValueToken;
import com.alvefen.core.text.ssd.token.SsdNullToken;
import com.alvefen.core.text.ssd.token.SsdRawTextToken;
import com.alvefen.core.text.ssd.token.SsdTerminatorToken;
import com.alvefen.core.text.ssd.token.SsdTextToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.ssd.token.SsdTypedValueToken;
import com.alvefen.core.text.ssd.token.SsdWhitespaceToken;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.NullValue;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.core.util.SaArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class ValueGroup implements SsdToken,TextPrintable {

	/**
	 * Turns each token's NullValue into a plain null and sets containsNull. The type is fixed by
	 * the first non-null value, and any later type that differs by identity widens it to
	 * JavaTypes.object. Example: true, null, false gives [true, null, false] with type bool and
	 * containsNull true, while true then 1.5 gives type object. When tokens is empty or every
	 * value is null, the type stays null here and falls back to object below.
	 */
	ValueGroup(@NonNull Collection<@NonNull SsdToken> tokens) {
		values = new ArrayList<>(tokens.size());
		boolean containsNull = false;
		Type<?> valueType = null;
		
		for (SsdToken token : tokens) {
			// The cast assumes that only typed value tokens reach this point among the children.
			@NonNull SsdTypedValueToken<?> valueToken = (SsdTypedValueToken<?>)token;
			@Nullable Object value = valueToken.value();
			if (value instanceof NullValue) {
				containsNull = true;
				value = null;
			} else {
				if (valueType == null) {
					valueType = valueToken.valueType();
				} else if (valueType != valueToken.valueType()) {
					// Mixed value types fall back to object
					valueType = JavaTypes.object;
				}
			}
			values.add(value);
		}
		this.valueType = CommonUtil.firstNonNull(valueType, JavaTypes.object);
		this.containsNull = containsNull;
	}
	
	public @NonNull Type<?> valueType() {
		return valueType;
	}
	
	public boolean containsNull() {
		return containsNull;
	}
	
	/**
	 * Returns the stored list itself rather than a copy, with nulls where null tokens stood.
	 */
	public @NonNull List<@Nullable Object> values() {
		return values;
	}
	
	/**
	 * The type check is by identity against the recorded type, so a group widened to object only
	 * answers to object. The cast is unchecked and relies on every value matching that type.
	 */
	@SuppressWarnings("unchecked")
	public <T>@NonNull List<@Nullable T> nullableValues(@NonNull Type<T> type){
		if (type != this.valueType)
			throw new IllegalStateException("Cannot cast " + valueType + "  to " + type);
		return (@NonNull List<@Nullable T>)(Object)values;
	}
	
	/**
	 * Throws if any null token was read; otherwise returns the same list as values().
	 */
	public @NonNull List<@NonNull Object> nonNullableValues(){
		if (containsNull)
			throw new IllegalStateException();
		return values;
	}
	
	/**
	 * Checks for nulls first, then checks type identity, before the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	public <T>@NonNull List<@NonNull T> nonNullableValues(@NonNull Type<T> type){
		if (containsNull)
			throw new IllegalStateException();
		if (type != this.valueType)
			throw new IllegalStateException("Cannot cast " + valueType + "  to " + type);
		return (@NonNull List<@NonNull T>)(Object)values;
	}
	
	/**
	 * Writes the values comma-separated inside brackets, with null shown as "null" by
	 * Objects.toString. The type and null flag are then passed to printfln on the same line.
	 */
	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		writer.print("[");
		boolean first = true;
		for (@Nullable Object value : values) {
			if (!first)
				writer.print(",");
			first = false;
			writer.print(Objects.toString(value));
		}
		writer.printfln("] $[#1] $[#2]", valueType, containsNull);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Each value is printed on its own line into a string printer set up with "[", " " and
		// "]". How those pieces join the lines is decided by TextPrinter.forString.
		@NonNull TextPrinter writer = TextPrinter.forString("[", " ", "]");
		for (@Nullable Object value : values) {
			writer.println(Objects.toString(value));
		}
		writer.done();
		return writer.toString();
	}
	
	/**
	 * Hashing and equality use only the values list; the type and null flag are not compared
	 * because both are derived from it.
	 */
	@Pure
	@Override
	public int hashCode() {
		return Objects.hash(this.getClass(),values);
	}
	
	@Pure
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull ValueGroup comp)
			return Objects.equals(values,comp.values);
		return false;
	}
	
	private final @NonNull List<@Nullable Object> values;
	private final @NonNull Type<?> valueType;
	private final boolean containsNull;
	
	/**
	 * Matches only when the buffer holds exactly one code point and it is '[', so a group starts
	 * at its bracket and childParser takes over after it.
	 */
	public static final@NonNull NestedParser<@NonNull SsdToken> valueGroupParser = new NestedParser<>() {
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "Group";
		}
		
		@Override
		public SaTokenParser.@NonNull Match matches(@NonNull ParserSpi<@NonNull SsdToken> state) {
			BufferedCpReader buffer = state.parsingBuffer();
			if (buffer.size() == 1 && buffer.peek(0) == '[')
				return SaTokenParser.Match.yes;
			return SaTokenParser.Match.no;
		}
		
		@Override
		protected @NonNull ParserSet<@NonNull SsdToken> childParsers() {
			return childParser;
		}
		
		@Override
		protected @NonNull ValueGroup makeElement(@NonNull MutableTypedList<@NonNull SsdToken> children) {
			// Dropping a trailing terminator keeps the ']' token away from the constructor's cast.
			children.tryConsumeLast(SsdTerminatorToken.class);
			return new ValueGroup(children.toImmutableList());
		}
		
	};
	
	/**
	 * Adds the boolean parsers first, one per enum constant, and puts the ']' terminator last so
	 * that it closes the group.
	 */
	private static final@NonNull ParserSet<@NonNull SsdToken> childParser = 
			new ParserSet<> (
					new SaArrayList<>()
						.addFromStream(
								SsdBooleanToken.streamValues().map(SsdBooleanToken::parser)
						)
						.addItem(SsdTextToken.parser)
						.addItem(SsdDataToken.b64UrlParser)
						.addItem(SsdDataToken.hexParser)
						.addItem(SsdDecimalToken.parser)
						.addItem(SsdNullToken.parser)
						.addItem(SsdWhitespaceToken.parser)
						.addItem(new SsdTerminatorToken.TerminatorTokenParser((ch)->{return ch == ']';},true))
				) {
		
		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "ValueGroupParser";
		}
		
		@Override
		protected boolean collapseToken(@NonNull ParserSpi<@NonNull SsdToken> state, @NonNull SsdToken token) {
			if (token instanceof SsdEscapedValueToken)
				throw new IllegalStateException("Not expecting " + token);
			if (token instanceof SsdWhitespaceToken)
				return true;
			return false;
		}
		
		@Override
		protected  @Nullable SsdToken handleExtra(@NonNull ParserSpi<@NonNull SsdToken> state) {
			@Nullable String extra = state.tryConsumeExtra();
			if (extra != null)
				return new SsdRawTextToken(extra);
			return null;
		}
	};
	

}
