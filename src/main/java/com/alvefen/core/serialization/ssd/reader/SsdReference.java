/*
 * Wraps a reference token taken from the raw reader. It keeps the referenced text and position,
 * and takes whatever annotations, options and comments the reader had buffered before it.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.serialization.ssd.reader.raw.RawSsdReferenceToken;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdReference extends SsdTokenBase implements SsdToken {

	private final @NonNull String value;
	/**
	 * The base constructor drains the reader's pending annotations, options and comments, so they
	 * belong to this reference and not to the next token.
	 */
	public SsdReference(@NonNull RawSsdReferenceToken raw,@NonNull SsdTokenReader reader) {
		super(raw.pos(),reader);
		value = raw.value();
	}

	public @NonNull String reference() {
		return value;
	}

	@Override
	public @NonNull String toString() {
		// Prints with a leading dollar sign, so a reference whose text is x shows as $x.
		return "$"+value;
	}

	@Override
	public @NonNull SsdPosition pos() {
		return pos;
	}

	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.reference;
	}
}
