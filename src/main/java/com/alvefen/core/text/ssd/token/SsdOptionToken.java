/*
 * Models one parenthesised option of SSD text, made of an optional command, key, operator and
 * value, and builds it from the child tokens parsed between the brackets. The nested parser starts
 * on a lone '(' and hands the inner text to a fixed set of child parsers. Those turn whitespace,
 * operators, literals, references and the closing ')' into tokens, and turn leftover text into raw
 * text. makeElement then drops whitespace and matches the remaining token sequence against known
 * shapes to fill the four fields. Equality, hashing and printing all use those same four fields.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.parser.impl.NestedParser;
import com.alvefen.core.text.writer.TextAnnotation;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.core.util.SaArrayList;
import com.alvefen.core.util.StringUtil;

import java.util.Arrays;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdOptionToken implements SsdToken, TextPrintable, TextAnnotation.TextAnnotationOption {
	
	/**
	 * Each of the four fields may be null. Which ones are set depends on the constructor used, and
	 * the has* methods report which.
	 */
	private final @Nullable SsdRawTextToken command;
	private final @Nullable SsdTypedValueToken<?> key;
	private final @Nullable SsdOperationToken op;
	private final @Nullable SsdTypedValueToken<?> value;
	
	
	public SsdOptionToken(@NonNull String text) {
		this(new SsdRawTextToken(text));
	}
	
	public SsdOptionToken(@NonNull SsdRawTextToken command) {
		this.command = command;
		this.key = null;
		this.op = null;
		this.value = null;
	}
	
	public SsdOptionToken(@Nullable SsdRawTextToken command, @NonNull SsdTypedValueToken<?> key) {
		this.command = command;
		this.key = key;
		this.op = null;
		this.value = null;
	}
	
	public SsdOptionToken(@Nullable SsdRawTextToken command, @NonNull SsdTypedValueToken<?> key, @NonNull SsdOperationToken op, @NonNull SsdTypedValueToken<?> value) {
		this.command = command;
		this.key = key;
		this.op = op;
		this.value = value;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forLabel("Option").println(Level.INFO,this).done().toString();
	}

	public boolean hasCommand() {
		return command != null;
	}

	/**
	 * @return the command
	 */
	public @NonNull String command() {
		// Unwraps through CommonUtil.asNonNull labelled "command", so check hasCommand first when
		// the option may have none.
		return CommonUtil.asNonNull("command", command).text();
	}
	
	public boolean hasKey() {
		return key != null;
	}

	/**
	 * @return the key
	 */
	public @NonNull Object key() {
		// Returns the parsed value that the key token carries, not the token itself; use keyToken
		// for its type and text.
		return keyToken().value();
	}

	/**
	 * @return the key
	 */
	public @NonNull SsdTypedValueToken<?> keyToken() {
		return CommonUtil.asNonNull("key", key);
	}

	public boolean hasValue() {
		return value != null;
	}

	/**
	 * @return the value
	 */
	public @NonNull Object value() {
		return valueToken().value();
	}

	/**
	 * @return the value
	 */
	public @NonNull SsdTypedValueToken<?> valueToken() {
		return CommonUtil.asNonNull("value", value);
	}

	public boolean hasOperation() {
		return op != null;
	}

	/**
	 * @return the op
	 */
	public @NonNull String operation() {
		// Gives the operator's source text, such as "==" for eq2.
		return operationToken().text();
	}

	/**
	 * @return the op
	 */
	public @NonNull SsdOperationToken operationToken() {
		return CommonUtil.asNonNull("operation", op);
	}

	@Override
	public void print(
			@NonNull ActorContext ctx,
			@NonNull TextPrinter writer, 
			@NonNull Level level) {
		
		// Prints one line per field, in the order command, key, op, value; the command goes
		// through StringUtil::toStringAndClass.
		writer.printKeyValueLine("command", StringUtil::toStringAndClass, command)
			.printKeyValueLine("key", key)
			.printKeyValueLine("op" ,op)
			.printKeyValueLine("value", value)
			;
	}

	/**
	 * Uses the same fields as equals. The operator takes part in both, so two options that
	 * differ only in operator do not compare equal.
	 */
	@Pure
	@Override
	public @NonNull int hashCode() {
		return Objects.hash(getClass(), command, key, op, value);
	}

	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	@Override
	public @NonNull boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull SsdOptionToken comp) 
			return Objects.equals(command, comp.command)
					&& Objects.equals(key, comp.key)
					&& Objects.equals(op, comp.op)
					&& Objects.equals(value, comp.value)
					;
		return false;
	}
	
	/**
	 * Child parsers active inside the brackets. The terminator parser accepts only ')', which ends
	 * the nested parse.
	 */
	private static final @NonNull ParserSet<SsdToken> childParser = new ParserSet<>(new SaArrayList<@NonNull SaTokenParser<? extends SsdToken>>()
			.addItem(SsdWhitespaceToken.parser)
			.addFromStream(SsdOperationToken.streamValues().map(SsdOperationToken::parser))
			.addFromStream(SsdBooleanToken.streamValues().map(SsdBooleanToken::parser))
			.addItem(SsdReferenceToken.parser)
			.addItem(SsdDecimalToken.parser)
			.addItem(SsdTextToken.parser)
			.addItem(SsdTextToken.sqParser)
			.addItem(SsdDataToken.b64Parser)
			.addItem(SsdDataToken.b64UrlParser)
			.addItem(SsdDataToken.hexParser)
			.addItem(new SsdTerminatorToken.TerminatorTokenParser(term -> term == ')', true))
			) {

		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "OptionChildParser";
		}

		@SuppressWarnings("null")
		@Override
		protected @Nullable SsdToken handleExtra(@NonNull ParserSpi<SsdToken> state) {
			// Text that no child parser claimed becomes a raw text token; this is where the
			// SsdRawTextToken in makeElement's shapes comes from. A null result means nothing was
			// left over.
			@Nullable String extra = state.tryConsumeExtra();
			if (extra != null)
				return new SsdRawTextToken(extra);
			return null;
		}
	};

	
	
	public static final @NonNull NestedParser<SsdToken> parser = new NestedParser<SsdToken>() {

		@SideEffectFree
		@Override
		public @NonNull String toString() {
			return "Option";
		}

		@Override
		public @NonNull Match matches(@NonNull ParserSpi<SsdToken> state) {
			BufferedCpReader buffer = state.parsingBuffer();
			// Fires only when the buffer holds exactly the single code point '(', so the opening
			// bracket is recognised before any following character is read.
			if (buffer.size() == 1 && buffer.peek(0) == '(')
				return Match.yes;
			return Match.no;
		}

		@Override
		protected @NonNull ParserSet<SsdToken> childParsers() {
			return SsdOptionToken.childParser;
		}

		// Reduces the children to an option by trying fixed sequences from longest to shortest.
		// For example, [raw, typed, operator, typed] is taken by the four-argument constructor
		// before a shorter shape could fit. When the command arrives as a typed value, that
		// value's toString() becomes the raw command text.
		@Override
		protected @NonNull SsdToken makeElement(@NonNull MutableTypedList<SsdToken> children) {
			// Whitespace carries no meaning here and would break the exact sequence matches below.
			children.removeAll(SsdWhitespaceToken.class);

			// The closing terminator is taken off the end so it does not count toward the shapes.
			// It is only consulted when nothing else remains.
			@Nullable SsdTerminatorToken terminator = children.tryConsumeLast(SsdTerminatorToken.class);
			// An empty option yields raw text instead: "()" when a terminator was found, "(" when
			// none was.
			if (children.isEmpty())
				if (terminator != null) 
					return new SsdRawTextToken("()");
				else
					return new SsdRawTextToken("(");

			//String! :: x = v1
			if (children.matches(Arrays.asList(SsdRawTextToken.class, SsdTypedValueToken.class, SsdOperationToken.class, SsdTypedValueToken.class)))
				return new SsdOptionToken(
						children.consumeFirst(SsdRawTextToken.class),
						children.consumeFirst(SsdTypedValueToken.class),
						children.consumeFirst(SsdOperationToken.class),
						children.consumeFirst(SsdTypedValueToken.class));

			//cmd x == v1, with the command given as a typed value
			if (children.matches(Arrays.asList(SsdTypedValueToken.class, SsdTypedValueToken.class, SsdOperationToken.class, SsdTypedValueToken.class)))
				return new SsdOptionToken(
						new SsdRawTextToken(children.consumeFirst(SsdTypedValueToken.class).value().toString()),
						children.consumeFirst(SsdTypedValueToken.class),
						children.consumeFirst(SsdOperationToken.class),
						children.consumeFirst(SsdTypedValueToken.class));
			
			//x == v1
			if (children.matches(Arrays.asList(SsdTypedValueToken.class, SsdOperationToken.class, SsdTypedValueToken.class)))
				return new SsdOptionToken(
						null,
						children.consumeFirst(SsdTypedValueToken.class),
						children.consumeFirst(SsdOperationToken.class),
						children.consumeFirst(SsdTypedValueToken.class));
			
			//String! :: x
			if (children.matches(Arrays.asList(SsdRawTextToken.class, SsdTypedValueToken.class)))
				return new SsdOptionToken(
						children.consumeFirst(SsdRawTextToken.class),
						children.consumeFirst(SsdTypedValueToken.class));
			
			//cmd x, with the command given as a typed value
			if (children.matches(Arrays.asList(SsdTypedValueToken.class, SsdTypedValueToken.class)))
				return new SsdOptionToken(
						new SsdRawTextToken(children.consumeFirst(SsdTypedValueToken.class).value().toString()),
						children.consumeFirst(SsdTypedValueToken.class));
			
			//<expr>
			if (children.matches(Arrays.asList(SsdTypedValueToken.class)))
				return new SsdOptionToken(
						null,
						children.consumeFirst(SsdTypedValueToken.class));

			// A lone raw token from handleExtra becomes a command-only option.
			if (children.matches(Arrays.asList(SsdRawTextToken.class)))
				return new SsdOptionToken(
						children.consumeFirst(SsdRawTextToken.class));
			
			// Every other sequence is rejected here, for example an operator with nothing before
			// it, as in [operator, typed].
			throw new IllegalStateException("OptionToken cannot handle " + children);

		}
	};
}
