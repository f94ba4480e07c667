/*
 * An immutable position in XML input that holds a name together with a line and column. The line
 * and column are copied as ints from an XmlSerPosition when the object is constructed.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectReaderLocation;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlReaderLocation implements ObjectReaderLocation {
	public static final @NonNull SimpleJavaType<XmlReaderLocation> type =
			SimpleJavaType.builder(XmlReaderLocation.class, ObjectReaderLocation.type).register();
	
	private final @NonNull MultiPartName name;
	private final @NonNegative int colNo;
	private final @NonNegative int lineNo;
	
	XmlReaderLocation(@NonNull MultiPartName name,@NonNull XmlSerPosition location) {
		this.name = name;
		this.colNo = location.colNo();
		this.lineNo = location.lineNo();
	}

	@Override
	public @NonNull Type<? extends XmlReaderLocation> type() {
		return type;
	}
	
	@Override
	public @NonNull MultiPartName name() {
		return name;
	}
	
	@Override
	public @NonNegative int lineNo() {
		return lineNo;
	}
	
	@Override
	public @NonNegative int colNo() {
		return colNo;
	}
	
	@Override
	public @NonNull String toString() {
		return name.fullName(".") + "@" + lineNo + "." + colNo;
	}
}
