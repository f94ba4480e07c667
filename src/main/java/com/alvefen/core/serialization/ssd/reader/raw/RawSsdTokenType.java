/*
 * Kinds of token that the raw SSD reader tags its tokens with.
 */
package com.alvefen.core.serialization.ssd.reader.raw;

public enum RawSsdTokenType {
	comment,
	newEntry,
	
	key,
	annotation,
	reference,
	value,
	nullValue,
	formatString,
	
	openSet,
	closeSet,
}
