/*
 * Represents an "@name" annotation in SSD text, optionally followed by option tokens, and applies
 * console styles when printed. The parser opens on a lone '@' that follows a separator.
 * childParser then collects option tokens and loose text until whitespace ends the annotation.
 * makeElement uses the first raw text child as the name and consumes every remaining child as an
 * option. When printed, the name picks a foreground color, underline or bold, or ends the current
 * style; names outside the switch only go through mode.handle.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.parser.impl.NestedParser;
import com.alvefen.core.text.ssd.impl.FormatStringState;
import com.alvefen.core.text.writer.TextAnnotation;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.util.MutableTypedList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdAnnotationToken implements SsdToken,TextAnnotation {
	
	private final @NonNull String text;
	private final @NonNull List<@NonNull SsdOptionToken> options;
	
	/**
	 * With no options given, an empty immutable list is stored, so hasOptions returns false.
	 */
	public SsdAnnotationToken(@NonNull String text) {
		this.text = text;
		options = Collections.emptyList();
	}
	
	/**
	 * Keeps the list exactly as passed, without copying it.
	 */
	public SsdAnnotationToken(@NonNull String text, @NonNull List<@NonNull SsdOptionToken> options) {
		this.text = text;
		this.options = options;
	}
	
	@Override
	public @NonNull List<@NonNull SsdOptionToken> options(){
		return this.options;
	}
	
	public boolean hasOptions() {
		return !options.isEmpty();
	}
	
	@Override
	public @NonNull String text() {
		return this.text;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Example: the name "red" with no options prints as "@red[]".
		return '@' + text + options;
	}
	
	@Override
	@Pure
	public int hashCode() {
		// Equality and hashing both use the name and the options; the hash is the text hash times
		// 13 plus the options hash.
		return text.hashCode() * 13 + options.hashCode();
	}
	
	@Pure
	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull SsdAnnotationToken comp)
			return comp.text.equals(text) && comp.options.equals(options);
		return false;
	}
	
	/**
	 * Escaped value tokens are not kept as children; their text is added back to the pending extra
	 * text instead. handleExtra then wraps any pending text as SsdRawTextToken, and whitespace
	 * ends the annotation.
	 */
	private static final @NonNull ParserSet<@NonNull SsdToken> childParser =
			new ParserSet<>(Arrays.asList(
					SsdOptionToken.parser,
					new SsdTerminatorToken.TerminatorTokenParser(ch->{return Character.isWhitespace(ch);},true)
			)) {
				
				@Override
				@SideEffectFree
				public @NonNull String toString() {
					return "AnnotationParser";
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
					if (token instanceof SsdEscapedValueToken) {
						state.addExtra(((SsdEscapedValueToken)token).text());
						return true;
					}
					return false;
				}
		
	};
	
	
	public static final @NonNull NestedParser<@NonNull SsdToken> parser = new NestedParser<>() {

		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return "Annotation";
		}
		
		@Override
		public SaTokenParser.@NonNull Match matches(@NonNull ParserSpi<@NonNull SsdToken> state) {
			final int size = state.parsingBuffer().size();
			if (size == 1 && SsdParser.hasLeadingSeparator.test(state) && state.parsingBuffer().peek(0) == '@')
				return SaTokenParser.Match.yes;
			return SaTokenParser.Match.no;
		}
		
		@Override
		protected @NonNull ParserSet<@NonNull SsdToken> childParsers() {
			return SsdAnnotationToken.childParser;
		}

		@Override
		protected @NonNull SsdToken makeElement(@NonNull MutableTypedList<@NonNull SsdToken> children) {
			if (children.isEmpty())
				return new SsdRawTextToken("@");
			
			@NonNull SsdRawTextToken raw = children.consumeFirst(SsdRawTextToken.class);
			children.tryConsumeLast(SsdTerminatorToken.class);
			if (children.isEmpty())
				return new SsdAnnotationToken(raw.text());
			
			@NonNull List<SsdOptionToken> options = new ArrayList<>(children.size());
			while (!children.isEmpty())
				options.add(children.consumeFirst(SsdOptionToken.class));
			
			return new SsdAnnotationToken(raw.text(),options);
		}
		
	};

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level,
			@NonNull FormatStringState mode) {
		mode.handle(ctx, writer, this);
		switch (text) {
			case "yellow": writer.startStyle(ConsoleStyle.FgColor.yellow); break;
			case "blue": writer.startStyle(ConsoleStyle.FgColor.blue); break;
			case "green": writer.startStyle(ConsoleStyle.FgColor.green); break;
			case "red": writer.startStyle(ConsoleStyle.FgColor.red); break;
			case "grey": writer.startStyle(ConsoleStyle.FgColor.grey); break;
			case "white": writer.startStyle(ConsoleStyle.FgColor.white); break;
			case "normal": writer.startStyle(ConsoleStyle.FgColor.normal); break;

			case "ul": writer.startStyle(ConsoleStyle.Underline.on); break;
			case "bold": writer.startStyle(ConsoleStyle.Bold.on); break;
			case "boldoff": writer.startStyle(ConsoleStyle.Bold.off); break;
			
			case "/bold": writer.endStyle(); break;
			case "end": writer.endStyle(); break;
		}
	}
	



}
