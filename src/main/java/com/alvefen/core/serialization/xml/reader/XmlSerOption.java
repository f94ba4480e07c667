/*
 * A token that holds nothing but its source position, built from a StAX Location.
 */
package com.alvefen.core.serialization.xml.reader;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerOption
		extends XmlSerTokenBase {

	public XmlSerOption(@NonNull Location loc) {
		super(loc);
	}

}
