/*
 * Token for a key; readToken builds it from a simple token ending in ':' and stores the text
 * without that colon.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawSsdKeyToken
	extends RawSsdToken<@NonNull String> {
	public RawSsdKeyToken(@NonNull SsdPosition pos, @NonNull String value) {
		super(RawSsdTokenType.key, pos, value);
	}
}
