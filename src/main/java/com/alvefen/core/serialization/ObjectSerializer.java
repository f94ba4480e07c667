/*
 * Contract for an object that writes its own content to an ObjectWriter and restores it from an
 * ObjectReader.
 */
package com.alvefen.core.serialization;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ObjectSerializer<OR extends ObjectReader,OW extends ObjectWriter> {
	void generateSubContent(@NonNull OW write);

	void generateContent(@NonNull OW write);
	
	void parseContent(@NonNull OR Reader) throws IOException;

	boolean mightGenerateContent();
	
}
