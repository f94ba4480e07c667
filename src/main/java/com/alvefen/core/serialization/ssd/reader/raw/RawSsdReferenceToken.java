/*
 * Token for a bare name that readToken did not classify as a keyword, annotation, key or number.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawSsdReferenceToken
	extends RawSsdToken<@NonNull String> {
	public RawSsdReferenceToken(@NonNull SsdPosition pos, @NonNull String value) {
		super(RawSsdTokenType.reference, pos, value);
	}

}
