package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

// Represents a position in the input token stream.  A position can be used to assess
// two potential tokens are on separate lines, or columns.
public class JsonSerPosition implements Comparable<JsonSerPosition> {
	protected final @NonNegative int lineNo;
	protected final @NonNegative int colNo;

	/**
	 * Line and column are taken as Jackson reports them for the location.
	 */
	public JsonSerPosition(@NonNull JsonLocation loc) {
		this.lineNo = loc.getLineNr();
		this.colNo = loc.getColumnNr();
	}
	
	public JsonSerPosition(@NonNegative int lineNo,@NonNegative int colNo) {
		this.lineNo = lineNo;
		this.colNo = colNo;
	}
	
	public @NonNegative int lineNo() {
		return lineNo;
	}
	public @NonNegative int colNo() {
		return colNo;
	}
	@Override
	public @NonNull String toString() {
		// Printed as "@line.col", e.g. line 3, column 7 gives "@3.7".
		return "@" + lineNo + "." + colNo;
	}
	@Override
	public int compareTo(@NonNull JsonSerPosition comp) {
		int diff;
		if ((diff = Integer.compare(lineNo(), comp.lineNo())) != 0)
			return diff;
		if ((diff = Integer.compare(colNo(), comp.colNo())) != 0)
			return diff;
		return 0;
	}
}
