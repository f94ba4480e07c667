/*
 * Reference token holding the referenced name taken from its raw token; it prints as "$" followed
 * by that name, e.g. "$base", and reports the reference token type.
 */
package com.alvefen.core.serialization.ssd.io;

import com.alvefen.core.serialization.ssd.io.raw.RawSsdReferenceToken;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdReference extends SsdTokenBase implements SsdToken {
	private final @NonNull String value;
	
	public SsdReference(@NonNull RawSsdReferenceToken raw,@NonNull SsdTokenReader reader) {
		super(raw.pos(),reader);
		value=raw.value();
	}
	
	public @NonNull String reference() {
		return value;
	}
	
	public @NonNull String toString() {
		return "$"+value;
	}

	/**
	 * Returns the position held by SsdTokenBase unchanged.
	 */
	@Override
	public @NonNull SsdPosition pos() {
		return pos;
	}

	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.reference;
	}

}
