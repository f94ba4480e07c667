/*
 * Token kinds: comments, entry starts, terminal values, and set brackets.
 */
package com.alvefen.core.serialization.ssd.io.raw;

public enum RawSsdTokenType {
	comment,
	newEntry,

	//terminal values
	key, annotation, reference, value, nullValue, formatString,

	//sets
	openSet, closeSet,
}
