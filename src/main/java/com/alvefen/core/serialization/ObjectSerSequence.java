/*
 * Lists three section names, header, body and footer, in declaration order.
 */
package com.alvefen.core.serialization;

public enum ObjectSerSequence {
	header,
	body,
	footer,
	
	;
}
