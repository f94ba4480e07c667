/*
 * Turns a code point stream into tokens on demand. hasMore drives a ParserSpi: it reads one code
 * point at a time, asks match for a parser that claims the buffered text, lets that parser build
 * the token and calls matchComplete to start the next match. The ParserSet may then drop the token
 * or emit pending unmatched text ahead of it. When input runs out, a final match and flush empty
 * what is left. next and readAll only take tokens that hasMore has already queued. A child parser
 * shares its parent's reader and leaves it open on close.
 */
package com.alvefen.core.text.parser;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.util.MutableTypedList;

import java.util.LinkedList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Parser<@NonNull T extends @Nullable Object> implements AutoCloseable {
	private final @NonNull ParserSpi<T> spi;
	/**
	 * First-in, first-out queue of tokens produced but not yet returned by next. Any extra-text
	 * token is queued just before the token it preceded.
	 */
	private final @NonNull LinkedList<@NonNull T> tokenBuffer = new LinkedList<>();
	/**
	 * Set once the end-of-input flush has run; after that hasMore only drains tokenBuffer.
	 */
	private boolean done = false;
	private final @NonNull ParserSet<T> parserSet;
	/**
	 * True when the reader belongs to a parent parser, so close must not close it.
	 */
	private final boolean childParser;

	public Parser(@NonNull String name, @NonNull ParserSet<T> parserSet, @NonNull String data) {
		this(name, parserSet, BufferedCpReader.valueOf(data,1024), false);
	}

	public Parser(@NonNull String name, @NonNull ParserSet<T> parserSet, @NonNull BufferedCpReader data) {
		this(name,parserSet,data,false);
	}

	Parser(@NonNull String name, @NonNull ParserSet<T> parserSet, @NonNull BufferedCpReader data, boolean childParser) {
		this.parserSet = parserSet;
		this.spi = parserSet.toSpi(name, data, childParser);
		this.childParser = childParser;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forLabel("ParserReader")
				.printKeyValueLine("tokens", tokenBuffer)
				.printKeyValueLine("spi", spi).done()
				.toString();
	}

	public boolean hasMore() {
		if ( !tokenBuffer.isEmpty() )
			return true;
		if ( done )
			return false;
		// Each pass adds one code point. The loop stops as soon as a token is queued or readMore
		// reports no more input, which also sets the spi's atEnd flag.
		while ( !done && tokenBuffer.isEmpty() && spi.readMore() ) {
			if ( spi.debug() ) {
				try (TextPrinterStream stdout = TextPrinter.stdout())  {
					stdout.println();
					stdout.println("----------------------------------------------------------------------------------------");
					stdout.println(Level.DEBUG, spi);
				}
			}
			@Nullable SaTokenParser<T> p = spi.match();
			if ( spi.debug() && p == null) {
				try (TextPrinterStream stdout = TextPrinter.stdout())  {
					stdout.println(Level.DETAIL, spi.possibleParsersWritable());
				}
			}
			// matchComplete runs even when no parser matched. If every parser has ruled itself
			// out, it moves one code point into the extra text and restarts matching. If some are
			// still possible, nothing changes and the next readMore extends the buffer.
			if ( p != null ) {
				@NonNull T token = p.parse(spi);
				spi.matchComplete();
				// A true result from collapseToken means the set has absorbed the token and
				// nothing is queued. Otherwise pending extra text is queued first so the output
				// keeps input order.
				if ( !parserSet.collapseToken(spi, token) ) {
					@Nullable T extra = parserSet.handleExtra(spi);
					if ( extra != null )
						tokenBuffer.add(extra);
					tokenBuffer.add(token);
				}
			} else 
				spi.matchComplete();
		}
		// Reached with nothing queued once input is exhausted: one last match, where match falls
		// back to the first still-possible parser, then handleExtra flushes leftover text. done
		// makes this flush run only once.
		if ( tokenBuffer.isEmpty() ) {
			@Nullable SaTokenParser<T> p = spi.match();
			if ( spi.debug() ) {
				try (TextPrinterStream stdout = TextPrinter.stdout())  {
					stdout.println();
					stdout.println("----------------------------------------------------------------------------------------");
					stdout.println(Level.DETAIL, spi);
				}
			}
			if ( p != null ) {
				@NonNull T token = p.parse(spi);
				spi.matchComplete();
				if ( !parserSet.collapseToken(spi, token) ) {
					@Nullable T extra = parserSet.handleExtra(spi);
					if ( extra != null )
						tokenBuffer.add(extra);
					tokenBuffer.add(token);
				}
			}
			@Nullable T extra = parserSet.handleExtra(spi);
			if ( extra != null )
				tokenBuffer.add(extra);
			done = true;
		}
		return !tokenBuffer.isEmpty();
	}

	/**
	 * Call only after hasMore returned true; on an empty queue LinkedList.removeFirst throws
	 * NoSuchElementException.
	 */
	public @NonNull T next() {
		return tokenBuffer.removeFirst();
	}

	/**
	 * Drains every remaining token into dest in input order.
	 */
	public void readAll(@NonNull MutableTypedList<T> dest) {
		while ( hasMore() )
			dest.add(next());
	}

	public @NonNull MutableTypedList<@NonNull T> readAll() {
		@NonNull MutableTypedList<@NonNull T> list = new MutableTypedList<>();
		readAll(list);
		return list;
	}

	@Override
	public void close() {
		if ( !childParser )
			spi.close();
	}
}
