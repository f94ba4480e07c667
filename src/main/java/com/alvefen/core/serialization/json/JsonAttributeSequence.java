/*
 * Names the three placement groups that JSON attribute output is sorted into.
 */
package com.alvefen.core.serialization.json;

public enum JsonAttributeSequence {
	header,
	body,
	footer;
}
