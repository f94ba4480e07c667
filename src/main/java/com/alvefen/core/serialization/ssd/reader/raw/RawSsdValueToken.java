/*
 * Generic token that wraps an already converted value of any type and is tagged as a plain value.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class RawSsdValueToken<T> extends RawSsdToken<T> {

	public RawSsdValueToken(@NonNull SsdPosition pos, @NonNull T value) {
		super(RawSsdTokenType.value, pos, value);
	}

}
