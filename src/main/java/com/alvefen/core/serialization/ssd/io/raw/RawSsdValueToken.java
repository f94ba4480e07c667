/*
 * A generic token that holds an already converted value of any type and is always tagged as a
 * value kind.
 */
package com.alvefen.core.serialization.ssd.io.raw;

import com.alvefen.core.serialization.ssd.io.SsdPosition;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class RawSsdValueToken<T> extends RawSsdToken<T>{

	public RawSsdValueToken(@NonNull SsdPosition pos, @NonNull T value) {
		super(RawSsdTokenType.value,pos,value);
	}
}
