/*
 * Names the two text stream operations, read and write.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.lang.StreamOperation;

public enum TextOperation implements StreamOperation {
	read,
	write;
}
