/*
 * Token for an annotation; its value is the name after the leading '@', which
 * RawSsdTokenReader.readToken strips before constructing it.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawSsdAnnotationToken
	extends RawSsdToken<@NonNull String> {
	public RawSsdAnnotationToken(@NonNull SsdPosition pos, @NonNull String value) {
		super(RawSsdTokenType.annotation, pos, value);
	}
}
