package com.alvefen.core.serialization.ssd.reader;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A line and column in the source.
 */
public class SsdPosition implements Comparable<SsdPosition>{
	protected final @NonNegative int lineNo;
	protected final @NonNegative int colNo;
	public SsdPosition(@NonNegative int lineNo, @NonNegative int colNo) {
		this.lineNo = lineNo;
		this.colNo = colNo;
	}
	public  @NonNegative int lineNo() {return this.lineNo;}
	public  @NonNegative int colNo() {return this.colNo;}
	@Override public @NonNull String toString() {return "@" + lineNo + "." + colNo; }
	@Override public int compareTo( @NonNull SsdPosition comp) {
		int diff;
		if ((diff = Integer.compare(colNo(), comp.colNo())) != 0)
			return diff;
		else
			return 0;
	}
}
