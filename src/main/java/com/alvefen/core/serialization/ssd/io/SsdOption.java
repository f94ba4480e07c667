/*
 * Option token always named "!", whose values are read as children from the token reader at
 * construction.
 */
package com.alvefen.core.serialization.ssd.io;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdOption extends SsdNamedTokenBase {
	public SsdOption(@NonNull SsdPosition pos,@NonNull SsdTokenReader reader) throws IOException {
		super(pos,"!");
		read(reader);
	}
}
