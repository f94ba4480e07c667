/*
 * Line and column of a token in the JSON source, taken from a Jackson location or given directly.
 * It prints as "@line.col" and orders by line, then column.
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonLocation;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerPosition implements Comparable<JsonSerPosition> {
	protected final @NonNegative int lineNo;
	protected final @NonNegative int colNo;
	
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
		return "@"+lineNo+"."+colNo;
	}

	@Override
	public int compareTo(@NonNull JsonSerPosition comp) {
		int diff;
		if ((diff = Integer.compare(this.lineNo(),comp.lineNo()))!=0)
			return diff;
		if ((diff = Integer.compare(this.colNo(),comp.colNo()))!=0)
			return diff;
		return 0;
	}
}
