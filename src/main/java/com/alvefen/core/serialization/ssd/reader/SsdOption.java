/*
 * Option token of the SSD reader: a named token always called "!" whose children are read from the
 * reader during construction.
 */
package com.alvefen.core.serialization.ssd.reader;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdOption extends SsdNamedTokenBase {

	public SsdOption(@NonNull SsdPosition pos, @NonNull SsdTokenReader reader) throws IOException {
		super(pos, "!");
		read(reader);
	}


}
