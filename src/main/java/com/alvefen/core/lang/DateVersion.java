/*
 * Version identified by a calendar date and packed in decimal as year*10000 + month*100 + day, so
 * month and day take the last four digits and numeric order matches date order.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class DateVersion implements Version {

	private final int year;
	private final int month;
	private final int day;
	private final long versionId;
	
	public DateVersion(int year,int month,int day) {
		// Ranges are checked only when assertions are enabled, and day 31 is accepted for every
		// month.
		assert year>=2000 && year<=3000;
		assert month>=1 && month<=12;
		assert day>=1 && day<=31;
		this.year=year;
		this.month=month;
		this.day=day;
		versionId=(year*10000)+(month*100)+day;
	}

	public int year() {
		return year;
	}

	public int month() {
		return month;
	}

	public int day() {
		return day;
	}
	
	@Override
	public @NonNull String toString() {
		return String.format("%04d-%02d-%02d",year,month,day);
	}

	@Override
	public long toLong() {
		return versionId;
	}
	
	@Override
	public int hashCode() {
		return Long.hashCode(versionId);
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		// Equality compares the packed id with any Version, so a DateVersion can equal a
		// VersionImpl that has the same number.
		if (obj instanceof Version)
			return ((Version)obj).toLong()==toLong();
		return false;
	}
}
