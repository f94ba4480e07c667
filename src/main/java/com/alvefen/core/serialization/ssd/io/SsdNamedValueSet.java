/*
 * A key token together with the values that follow it, named and positioned from the key, and
 * reporting the namedValue token type.
 */
package com.alvefen.core.serialization.ssd.io;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdNamedValueSet extends SsdNamedTokenBase implements SsdToken {
	/**
	 * Reads the key's values from the reader right away; the one-argument constructor leaves the
	 * set empty for callers to fill through add.
	 */
	public SsdNamedValueSet(@NonNull SsdKey element,@NonNull SsdTokenReader reader) throws IOException {
		super(element,element.key());
		read(reader);
	}
	
	public SsdNamedValueSet(@NonNull SsdKey element) {
		super(element,element.key());
	}
	
	public void add(@NonNull SsdToken token) {
		addChild(token);
	}

	public @NonNull String key() {
		return name;
	}
	
	@Override
	public @NonNull SsdTokenType tokenType() {
		return SsdTokenType.namedValue;
	}
	
}
