/*
 * Token for an SSD null literal. It is tagged nullValue and carries an empty Optional, so its
 * value object is never null.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

import com.alvefen.core.serialization.ssd.reader.SsdPosition;

import java.io.IOException;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RawSsddNullValueToken extends RawSsdToken<Optional<Object>> {

	public RawSsddNullValueToken(@NonNull SsdPosition pos) throws IOException {
		super(RawSsdTokenType.nullValue, pos, Optional.empty());
	}

}
