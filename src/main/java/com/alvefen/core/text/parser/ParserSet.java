/*
 * Holds the ordered parser list and makes a fresh ParserSpi over it for each Parser. Subclasses
 * override collapseToken and handleExtra to merge tokens or turn pending text into tokens; by
 * default neither happens.
 */
package com.alvefen.core.text.parser;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ParserSet<@NonNull T extends @Nullable Object> {
	@NonNull static boolean DEBUG = false;

	/**
	 * Order matters: match polls earlier parsers first, and at end of input the first
	 * still-possible parser wins.
	 */
	private final @NonNull List<@NonNull SaTokenParser<T>> parsers;
	
	public ParserSet(@NonNull List<@NonNull SaTokenParser<T>> parsers) {
		this.parsers = parsers;
	}

	@NonNull ParserSpi<T> toSpi(@NonNull String name, @NonNull BufferedCpReader data, boolean childParser) {
		return new ParserSpi<>(name,parsers,data, childParser);
	}

	protected boolean collapseToken(@NonNull ParserSpi<T> state, @NonNull T token) {
		return false;
	}

	protected @Nullable T handleExtra(@NonNull ParserSpi<T> state) {
		return null;
	}
}
