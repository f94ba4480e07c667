package com.alvefen.core.crypto.asn1;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The identifier octets of a BER/DER item: the class (bits 8-7 of the first octet: 0 universal,
 * 1 application, 2 context-specific, 3 private), the encoding flag Asn1Reader takes from bit 6
 * (0x20, which is set for a constructed encoding) and the tag number (the low five bits, or the
 * base-128 high-tag-number form).
 */
public record Asn1ITag(int berClass, boolean primitiveEncoding, long tag) {

	/**
	 * For example Asn1ITag[0,c,16] for the header of a SEQUENCE (0x30).
	 */
	@Override
	public @NonNull String toString() {
		return "Asn1ITag[" + berClass + (primitiveEncoding ? ",c," : ",p,") + tag + "]";
	}
}
