package com.alvefen.core.serialization.ssd.io.raw;

import com.alvefen.core.serialization.ssd.io.SsdPosition;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawSsdAnnotationToken
	extends RawSsdToken<@NonNull String> {
	public RawSsdAnnotationToken(@NonNull SsdPosition pos, @NonNull String value) {
		// Holds the annotation name; the reader strips the leading '@' before building this token.
		super(RawSsdTokenType.annotation, pos, value);
	}
}
