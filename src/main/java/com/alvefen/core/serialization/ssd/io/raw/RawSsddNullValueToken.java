/*
 * A token for an explicit null value that stores an empty Optional rather than null, so its value
 * stays non-null.
 */
package com.alvefen.core.serialization.ssd.io.raw;

import com.alvefen.core.serialization.ssd.io.SsdPosition;

import java.io.IOException;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawSsddNullValueToken extends RawSsdToken<Optional<Object>> {
	public RawSsddNullValueToken(@NonNull SsdPosition pos)
	throws IOException {
		super(RawSsdTokenType.nullValue,pos,Optional.empty());
	}
}
