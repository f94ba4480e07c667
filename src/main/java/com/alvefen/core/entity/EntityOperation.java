/*
 * Three entity-level StreamOperation constants, usable wherever a StreamOperation is expected.
 */
package com.alvefen.core.entity;

import com.alvefen.core.lang.StreamOperation;

public enum EntityOperation implements StreamOperation {
	standard,
	init,
	print
}
