/*
 * Holds one column's text as rows and renders any row padded to a common width, with its
 * decoration strings around it. The width is the fixed length when non-zero, otherwise the longest
 * row seen so far, so rows added later can widen earlier output. beforeAny and afterAny wrap every
 * rendered row, while beforeNonNull and afterNonNull wrap only rows that hold text.
 */
package com.alvefen.core.print.spi;

import com.alvefen.core.util.StringHelper;

import java.util.LinkedList;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class FormattedStringColumn {
	private final @Nullable String beforeAny;
	private final @Nullable String afterAny;
	private final @Nullable String beforeNonNull;
	private final @Nullable String afterNonNull;
	/**
	 * 0 means no fixed width; getDisplayableWidth then uses maxLength.
	 */
	private final int length;
	private final LinkedList<String> rows = new LinkedList<>();  
	private int maxLength = 0;
	private final @NonNull String tab;
	
	FormattedStringColumn(@NonNull String tab, int length, @Nullable String beforeAny, @Nullable String beforeNonNull, @Nullable String afterAny, @Nullable String afterNonNull) {
		this.tab = tab;
		this.length = length;
		this.beforeAny = beforeAny == null ? "" : beforeAny;
		this.beforeNonNull = beforeNonNull == null ? "" : beforeNonNull;
		this.afterAny = afterAny == null ? "" : afterAny;
		this.afterNonNull = afterNonNull == null ? "" : afterNonNull;
	}
	
	@NonNegative int getDisplayableWidth() {
		if (length == 0)
			return maxLength;
		return length;
	}
	
	public @Nullable String getRow(@NonNegative int rowNo) {
		int w = getDisplayableWidth();
		StringHelper sb = new StringHelper(w);
		// Rows past the end or null rows render as blank padding of width w between beforeAny and
		// afterAny, so the column keeps its place on lines where it has no text.
		if (rows.size() > rowNo) {
			String value = rows.get(rowNo);
			if (null != value) {
				return sb.append(beforeAny)
						.append(beforeNonNull)
						.append(w, false, " ", value)
						.append(afterNonNull)
						.append(afterAny)
						.toString();
			}
		}
		return sb.append(beforeAny)
				.append(w, false, " ","")
				.append(afterAny)
				.toString();
	}
	
	@Override
	public String toString() {
		StringHelper sb = new StringHelper("[","]", ";");
		for (int row = 0; row < rows.size(); row++)
			sb.append(getRow(row));
		return sb.toString();
	}
	
	@NonNull FormattedStringColumn setText(@Nullable String text) {
		if (text != null) 
			setTextLines(text.replaceAll("\t", tab).split("(?<=\n)"));
		return this;
	}
	
	@NonNull FormattedStringColumn setTextLines(@Nullable String @NonNull... lines) {
		for (@Nullable String line : lines) {
			if (line != null) {
				int len = line.length();
				int count = 0;
				// Strips all trailing newlines and counts them; each newline beyond the first adds
				// an empty row, e.g. "ab\n\n\n" gives rows "ab", "", "".
				while (len >=1 && line.charAt(len-1) == '\n') {
					count++;
					len--;
				}
				rows.add(line.substring(0,len));
				maxLength = Math.max(maxLength, len);
				for (int idx = 2; idx <= count; idx++)
					rows.add(""); ;
			}
		}
		return this;
	}

	public int getRowCount() {
		return rows.size();
	}
	
	
}
