/*
 * Kinds of XML token, numbered 0 to 15 with unknown as 0; each constant's number must equal its
 * ordinal. Some kinds carry the class of token that represents them.
 */
package com.alvefen.core.serialization.xml.reader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum XmlSerTokenType {
	unknown(0),
	startElement(1),
	endElement(2),
	processingInstruction(3),
	characters(4, XmlSerValue.class),
	comment(5),
	space(6),

	startDocument(7),
	endDocument(8),
	entityReference(9),
	attribute(10),
	dtd(11),
	cdata(12),
	namespace(13),
	notationDeclaration(14),
	entityDeclaration(15);

	/**
	 * Only characters names a token class, XmlSerValue; every other kind leaves this null.
	 */
	public final @Nullable Class<? extends XmlSerToken> tokenClass;

	XmlSerTokenType(int xmlConstant) {
		// Checked only when the JVM runs with assertions enabled.
		assert(xmlConstant==ordinal());
		this.tokenClass = null;
	}

	XmlSerTokenType(int xmlConstant,
			@NonNull Class<? extends XmlSerToken> tokenClass) {
		assert(xmlConstant==ordinal());
		this.tokenClass = tokenClass;
	}

	/**
	 * Out-of-range numbers map to unknown, so both -1 and 16 give unknown instead of throwing.
	 */
	public static XmlSerTokenType valueOf(int xmlConstantId) {
		var values = values();
		if (xmlConstantId < 0 || xmlConstantId >= values.length)
			return values[0];
		return values[xmlConstantId];
	}
}
