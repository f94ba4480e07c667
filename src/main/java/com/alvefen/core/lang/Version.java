/*
 * Versions compare by a single long id. The static helpers pack parts by position in a radix, so
 * earlier parts outweigh later ones, and any implementation can be compared with any other.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface Version extends Comparable<Version> {
	public long toLong();

	@Override
	public default int compareTo(@NonNull Version comp) {
		return Long.compare(toLong(), comp.toLong());
	}

    /**
     * Missing parts are filled with zero up to four, so toVersionId(2,11) equals the id of
     * VersionImpl(2,11,0).
     */
    public static long toVersionId(@NonNegative int major) {
        return makeVersionId(VersionImpl.radix,major,0,0,0);
    }

    public static long toVersionId(@NonNegative int major, @NonNegative int minor) {
        return makeVersionId(VersionImpl.radix,major,minor,0,0);
    }

    public static long toVersionId(@NonNegative int major,@NonNegative int minor,@NonNegative int patch) {
        return makeVersionId(VersionImpl.radix,major,minor,patch,0);
    }

    /**
     * Horner-style packing: for each part, id is multiplied by radix and the part is added. With
     * radix 100, the parts 3,0,0,0 give 3000000. The overflow and part-size bounds are checked
     * only when assertions are enabled.
     */
    public static long makeVersionId(@Positive int radix,@NonNegative int @NonNull ... parts) {
        long max = Long.MAX_VALUE / radix;
        long id = 0;
        for (int part : parts) {
            assert id < max : "Id is too large";
            assert part < radix : "Part is too large";
            id *= radix;
            id += part;
        }
        return id;
    }
}
