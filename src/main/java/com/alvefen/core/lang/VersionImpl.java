/*
 * Version that packs major, minor, patch and build into one long as base-100 digits; toString
 * unpacks them.
 */
package com.alvefen.core.lang;

import java.util.StringJoiner;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class VersionImpl implements Version {

    /**
     * Each part must stay below 100, or it would carry into the next part's digits.
     */
    public static final int radix = 100;

    private final long versionId;

    public VersionImpl(@NonNegative int major,@NonNegative int minor,@NonNegative int patch) {
        // The three-part form uses build 0, so 2,11,19 packs to 2111900.
        versionId = Version.makeVersionId(radix,major,minor,patch,0);
    }

    public VersionImpl(@NonNegative int major, @NonNegative int minor,
                       @NonNegative int patch, @NonNegative int build) {
        versionId = Version.makeVersionId(radix,major,minor,patch,build);
    }

    @Override
    public long toLong() {
        return versionId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(versionId);
    }

    /**
     * Equality compares ids with any Version, matching DateVersion's rule.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof Version)
            return ((Version)obj).toLong()==toLong();
        return false;
    }

    @Override
    public @NonNull String toString() {
        // Takes four base-100 digits off from the lowest end, filling parts from the back; 2111900
        // gives 2,11,19,0, and a zero build is left out, so the text is "2.11.19".
        int[] parts = new int[4];
        long value = versionId;
        for (int idx=0; idx<4; idx++) {
            parts[3-idx]=(int)(value%radix);
            value/=radix;
        }
        @NonNull
        StringJoiner sj = new StringJoiner(".");
        for (int idx = 0; idx<3; idx++) {
            sj.add(Integer.toString(parts[idx]));
        }
        if (parts[3]!=0)
            sj.add(Integer.toString(parts[3]));
        return sj.toString();
    }
}
