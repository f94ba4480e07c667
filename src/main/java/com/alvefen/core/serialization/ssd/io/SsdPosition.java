package com.alvefen.core.serialization.ssd.io;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdPosition implements Comparable<SsdPosition>{
	protected final @NonNegative int lineNo;
	
	protected final @NonNegative int colNo;
	
	
	public SsdPosition(@NonNegative int lineNo, @NonNegative int colNo) {
		this.lineNo = lineNo;
		this.colNo = colNo;
	}

	public @NonNegative int lineNo() {
		return lineNo;
	}

	public @NonNegative int colNo() {
		return colNo;
	}
	
	public @NonNull String toString() {
		return "@"+lineNo+"."+colNo;
	}

	@Override
	public int compareTo(@NonNull SsdPosition comp) {
		int diff;
		if ((diff=Integer.compare(colNo(),comp.colNo()))!=0) return diff;
		return 0;
	}
}
