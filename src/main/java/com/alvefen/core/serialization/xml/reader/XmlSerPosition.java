/*
 * Holds a line and column in the XML source, taken from a StAX Location or given directly. It
 * prints as "@line.col" and orders by line first, then column.
 */
package com.alvefen.core.serialization.xml.reader;

import javax.xml.stream.Location;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerPosition
		implements Comparable<XmlSerPosition> {
	protected final @NonNegative int lineNo;
	protected final @NonNegative int colNo;

	public XmlSerPosition(@NonNull Location loc) {
		this.lineNo = loc.getLineNumber();
		this.colNo = loc.getColumnNumber();
	}

	public XmlSerPosition(@NonNegative int lineNo, @NonNegative int colNo) {
		this.lineNo = lineNo;
		this.colNo = colNo;
	}

	public @NonNegative int lineNo() {
		return this.lineNo;
	}

	public @NonNegative int colNo() {
		return this.colNo;
	}

	@Override
	public @NonNull String toString() {
		return "@"+this.lineNo+"."+this.colNo;
	}

	@Override
	public int compareTo(@NonNull XmlSerPosition comp) {
		int diff;
		if ((diff = Integer.compare(lineNo(),comp.lineNo()))!=0)
			return diff;
		if ((diff = Integer.compare(colNo(),comp.colNo()))!=0)
			return diff;
		return 0;
	}
}
