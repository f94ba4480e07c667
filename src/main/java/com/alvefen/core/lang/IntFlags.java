/*
 * Bit-flag helpers over an int word. Each static form takes the word explicitly, and each matching
 * default form reads it from flags(). The tests differ only in whether the masked word is compared
 * with zero or with the mask itself. The two mutators return a new word rather than changing any
 * stored state.
 */
package com.alvefen.core.lang;

import java.util.StringJoiner;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public interface IntFlags {
	@UnknownKeyFor @NonNull @Initialized int flags(); 
	
	public static @UnknownKeyFor @NonNull @Initialized int setFlags(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int toSet) {
		// The compound assignment only changes the local parameter, so callers must use the
		// returned value; e.g. setFlags(0b001, 0b100) returns 0b101.
		return flags |= toSet;
	}

	public static @UnknownKeyFor @NonNull @Initialized int clearFlags(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int toClear) {
		return flags &= ~toClear;
	}
	
	public static @UnknownKeyFor @NonNull @Initialized int getValue(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int mask) {
		return flags & mask;
	}
	
	/**
	 * True only when every bit of check is set; e.g. flags 0b101 with check 0b011 masks to 0b001,
	 * which is not 0b011, giving false. An empty check of 0 is always true.
	 */
	public static @UnknownKeyFor @NonNull @Initialized boolean areAllFlagsSet(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int check) {
		return (flags & check) == check;
	}

	public default @UnknownKeyFor @NonNull @Initialized boolean areAllFlagsSet(@UnknownKeyFor @NonNull @Initialized int check) {
		return (flags() & check) == check;
	}

	/**
	 * True when at least one bit of check is set; a check of 0 is always false.
	 */
	public static @UnknownKeyFor @NonNull @Initialized boolean areAnyFlagsSet(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int check) {
		return (flags & check) != 0;
	}

	public default @UnknownKeyFor @NonNull @Initialized boolean areAnyFlagsSet(@UnknownKeyFor @NonNull @Initialized int check) {
		return (flags() & check) != 0;
	}

	public static @UnknownKeyFor @NonNull @Initialized boolean areAllFlagsClear(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int check) {
		return (flags & check) == 0;
	}

	public default @UnknownKeyFor @NonNull @Initialized boolean areAllFlagsClear(@UnknownKeyFor @NonNull @Initialized int check) {
		return (flags() & check) == 0;
	}

	/**
	 * True when at least one bit of check is clear; e.g. flags 0b101 with check 0b011 masks to
	 * 0b001, which is not 0b011, so true because bit 1 is clear. A check of 0 is always false.
	 */
	public static @UnknownKeyFor @NonNull @Initialized boolean areAnyFlagsClear(@UnknownKeyFor @NonNull @Initialized int flags, @UnknownKeyFor @NonNull @Initialized int check) {
		return (flags & check) != check;
	}

	public default @UnknownKeyFor @NonNull @Initialized boolean areAnyFlagsClear(@UnknownKeyFor @NonNull @Initialized int check) {
		return (flags() & check) != check;
	}

	public default @UnknownKeyFor @NonNull @Initialized boolean areAllFlagsClear() {
		return flags() == 0;
	}
	
	public default @NonNull @UnknownKeyFor @Initialized String toString(@NonNull @UnknownKeyFor @Initialized String @NonNull @UnknownKeyFor @Initialized ... names) {
		return toString(flags(),names);
	}
	
	/**
	 * Bit i maps to names[i], starting at the lowest bit, and set bits are joined with commas. The
	 * loop stops once names run out or no set bits remain, so bits beyond names.length are ignored
	 * and empty names are skipped. Example: flags 0b101 with names A, B, C gives "A,C"; flags 0
	 * gives "".
	 */
	public static @NonNull @UnknownKeyFor @Initialized String toString(@UnknownKeyFor @NonNull @Initialized int flags, @NonNull @UnknownKeyFor @Initialized String @NonNull @UnknownKeyFor @Initialized ... names) {
		@NonNull StringJoiner sj = new StringJoiner(",");
		int idx=0;
		while (idx < names.length && flags != 0) {

			if ((flags & 0b1) != 0) {
				if (!names[idx].isEmpty()) {
					sj.add(names[idx]);
				}
			}
			// The unsigned shift fills with zeros, so even a negative word reaches 0 and can end
			// the loop before the names are exhausted.
			flags >>>= 1;
			idx++;
		}
		return sj.toString();
	}
}
