package com.alvefen.core.text.parser.impl;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;

import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read enclosed values, for example a string enclosed in quotes.
 * <p>
 *     A value consists of an optional prefix, a run of permitted code points, an optional suffix
 *     code point and an optional trailer check. A leader check may reject the first code point.
 * </p>
 * @param <T> the token type produced
 */
public abstract class EnclosedValueParser<T> implements SaTokenParser<T> {

    /**
     * Each null argument disables that piece of the match. The prefix is stored as code points so
     * that it is compared, counted and skipped per code point, not per char.
     */
    public EnclosedValueParser(
        @Nullable Predicate<@NonNull ParserSpi<T>> checkLeader,
        @Nullable String prefix,
        @Nullable Permitted permitted,
        @Nullable Integer suffix,
        @Nullable Predicate<@NonNull Integer> checkTrailer) {
        this.checkLeader = checkLeader;
        if (prefix != null)
            this.prefix = prefix.codePoints().toArray();
        else
            this.prefix = null;
        this.permitted = permitted;
        this.suffix = suffix;
        this.checkTrailer = checkTrailer;
    }

    /**
     * Builds the token from the text read between the prefix and the suffix. The suffix and any
     * trailer are never part of the text.
     */
    protected abstract @NonNull T toToken(@NonNull ParserSpi<T> state, @NonNull String text);

    /*
        A null prefix indicates no leading text prefix is supplied.

         Flags:

            FLAG_PERMITTED              Permitted text reached.
            FLAG_SUFFIX                 Suffix is present if configured.
            FLAG_TRAILING               Trailing check passed if configured.

            FLAG_REAL_PERMITTED         At least one permitted character has been read.
            FLAG_REAL_SUFFIX            At least 1 real suffix code point has been read.
            FLAG_REAL_TRAILING          At lease one real trailing code point has been read.
     */
    private static final @NonNull int FLAG_PERMITTED = 0x1;
    /**
     * The low bits mean a condition holds, either because it was met or because that piece is not
     * configured. The 0x10 bits mean a code point was really read for it. matches() tests the low
     * bits as 7 and 0x3. Bit 0x8 is unused.
     */
    private static final @NonNull int FLAG_SUFFIX = 0x2;
    private static final @NonNull int FLAG_TRAILING = 0x4;

    private static final @NonNull int FLAG_REAL_PERMITTED = 0x10;
    private static final @NonNull int FLAG_REAL_SUFFIX = 0x20;
    private static final @NonNull int FLAG_REAL_TRAILING = 0x40;

    private final @Nullable int prefix[];
    private final @Nullable Permitted permitted;
    private final @Nullable Integer suffix;
    private final @Nullable Predicate<@NonNull ParserSpi<T>> checkLeader;
    private final @Nullable Predicate<@NonNull Integer> checkTrailer;

    @Override
    public @NonNull T parse(@NonNull ParserSpi<T> state) {
        // The prefix is skipped without being compared again, so the buffer must already start
        // with it.
        var buffer = state.parsingBuffer();
        if (prefix != null)
            buffer.skip(prefix.length);
        // After the skip, index 0 is the first code point past the prefix. Example: buffer "abc"
        // with prefix and suffix both the quote code point becomes abc", so size is 4 and endIdx
        // is 3.
        int endIdx = buffer.size()-1;
        int matchFlags = matchEnd(buffer,0,endIdx,0);

        int trailingSkip = 0;
        if (state.debug())
            System.out.println("... "+this+".parse " + state+", "+flagsString(matchFlags));
        // The trailer is left out of the value but is not skipped, so it stays in the buffer for
        // the next token.
        if (IntFlags.areAllFlagsSet(matchFlags,FLAG_TRAILING) && checkTrailer != null)
            endIdx--;
        // The suffix is left out of the value and then skipped. In the example endIdx drops to 2,
        // 3 code points give abc, and the closing quote is consumed.
        if (IntFlags.areAllFlagsSet(matchFlags,FLAG_SUFFIX) && suffix != null) {
            endIdx--;
            trailingSkip++;
        }
        String value = buffer.readEscapedString(endIdx + 1);
        if (trailingSkip > 0)
            buffer.skip(trailingSkip);
        return toToken(state,value);
    }

    private final @NonNull String flagsString(@NonNull int matchFlags) {
        // Names are listed by bit position. The empty name fills unused bit 0x8.
        return "matchFlags["+IntFlags.toString(matchFlags
            ,new String[]{"permitted","suffix","trailing","","realPermitted","realSuffix","realTrailing"})+"]";
    }

    @Override
    public @NonNull Match matches(@NonNull ParserSpi<T> state) {
        var buffer = state.parsingBuffer();
        int startIdx = 0;
        int bufferSize = buffer.size();
        boolean streamAtEnd = state.isStreamAtEnd();
        // The leader check runs only while exactly one code point is buffered, so it only ever
        // judges the first one.
        if (bufferSize ==1 ) {
            if (checkLeader != null && !checkLeader.test(state)) {
                if (state.debug())
                    System.out.println("... "+this+": checkLeader does not match");
                return Match.no;
            }
        }
        if (prefix != null) {
            startIdx = prefix.length;
            // With only part of the prefix buffered, the match stays possible while the stream is
            // open and what has arrived agrees with the prefix so far.
            if (bufferSize < startIdx) {
                if (!streamAtEnd && buffer.equals(0, prefix, 0, bufferSize))
                    return Match.possible;
                else
                    return Match.no;
            }
            // A bare prefix is complete only at stream end when no suffix is required. Otherwise
            // more input may still follow.
            if (bufferSize == startIdx) {
                if (!buffer.equals(0, prefix, 0, startIdx))
                    return Match.no;
                if (streamAtEnd && suffix == null)
                    return Match.yes;
                else
                    return Match.possible;
            }
        }
        int matchFlags = matchEnd(buffer, startIdx, buffer.size()-1,0);
        if (state.debug()) {
            System.out.println("... "+this+": atEnd="+streamAtEnd+", "+flagsString(matchFlags));
        }
        // All three conditions hold, so the value is finished whatever follows.
        if (IntFlags.areAllFlagsSet(matchFlags,7))
            return Match.yes;
        // Only the trailer is unmet. At stream end no trailer can come, so the value is accepted.
        if (IntFlags.areAllFlagsSet(matchFlags,0x3))
            return streamAtEnd ? Match.yes : Match.possible;
        // The body is there but the suffix is not. The value stays open until the stream ends, and
        // then it is rejected.
        if (IntFlags.areAllFlagsSet(matchFlags,0x1))
            return streamAtEnd ? Match.no : Match.possible;
        return Match.no;
    }

    /**
     * Works backwards from endPos: first the trailer, then the suffix, then one permitted code
     * point. pos is counted from startIdx. checked limits the recursion depth.
     */
    private @NonNull int matchEnd(@NonNull BufferedCpReader buffer, @NonNull int startIdx, @NonNull int endPos, @NonNull int checked) {
        int matchFlags = 0;
        int pos = endPos-startIdx;
        boolean legitScan = false;
        int trailingPos = pos;
        int suffixPos = pos;
        boolean trailingWasLegit = false;
        if (checkTrailer == null)
            matchFlags |= FLAG_TRAILING;
        else {
            if (pos >= 0) {
                trailingPos = pos;
                // An odd run of backslashes just before the trailer escapes it. legitScan then
                // stays true, and that skips the suffix test below.
                if (checkTrailer.test(buffer.peek(startIdx + pos))) {
                    // scan backwards to see if we have any escape characters (odd number means its escaped)
                    int scanBackPos = pos - 1;
                    while (scanBackPos >= 0) {
                        if (buffer.peek(startIdx + scanBackPos) == '\\')
                            legitScan = !legitScan;
                        else
                            break;
                        scanBackPos--;
                    }
                    if (!legitScan) {
                        pos--;
                        matchFlags |= FLAG_TRAILING | FLAG_REAL_TRAILING;
                        trailingWasLegit = true;
                    }
                }
            }
        }

        boolean wasSuffix = false;
        if (suffix == null)
            matchFlags |= FLAG_SUFFIX;
        else if (!legitScan) {
            suffixPos = pos;
            wasSuffix = pos >= 0 && buffer.peek(startIdx + pos) == suffix;
            // scan backwards to see if we have any escape characters (odd number means its escaped)
            int scanBackPos = pos-1;
            while (scanBackPos >=0) {
                if (buffer.peek(startIdx+scanBackPos) == '\\')
                    legitScan = !legitScan;
                else
                    break;
                scanBackPos--;
            }
            if (legitScan) wasSuffix = false;
            // A trailer with no suffix in front of it is retried as the suffix itself, with its
            // trailer flags cleared.
            if (!wasSuffix && trailingWasLegit) {
                // The trailer may actually be the suffix; re-check it as such.
                pos = trailingPos;
                trailingWasLegit = false;
                matchFlags &= ~(FLAG_TRAILING | FLAG_REAL_TRAILING);
                wasSuffix = buffer.peek(startIdx + pos) == suffix;
            }
            if (wasSuffix) {
                matchFlags |= FLAG_SUFFIX | FLAG_REAL_SUFFIX;
                pos--;
            }
        }

        boolean wasPermitted = false;
        // With no permitted rule, the body holds exactly when the suffix and trailer conditions
        // hold.
        if (permitted == null) {
            if (IntFlags.areAllFlagsSet(matchFlags, FLAG_SUFFIX | FLAG_TRAILING))
                matchFlags |= FLAG_PERMITTED;
        } else {
            if (pos >=0 ) {
                if (permitted.isPermitted(pos, buffer.peek(startIdx + pos))) {
                    pos--;
                    matchFlags |= FLAG_PERMITTED | FLAG_REAL_PERMITTED;
                    wasPermitted = true;
                }
                // If the code point before the suffix is not permitted, the suffix position itself
                // is tested as body, meaning the value is not closed yet.
                if (!wasPermitted && wasSuffix) {
                    // Revert the suffix and check if that is permitted.
                    matchFlags &= ~(FLAG_SUFFIX | FLAG_REAL_SUFFIX);
                    pos = suffixPos;
                    wasSuffix = false;
                    if (permitted.isPermitted(pos, buffer.peek(startIdx + pos))) {
                        pos--;
                        matchFlags |= FLAG_PERMITTED | FLAG_REAL_PERMITTED;
                        wasPermitted = true;
                    }
                }
            } else {
                // Nothing lies before the suffix. An empty body, as in "", counts only if a suffix
                // was really read.
                if (IntFlags.areAllFlagsSet(matchFlags, FLAG_REAL_SUFFIX))
                    matchFlags |= FLAG_PERMITTED;
            }
        }
        /*
            After the real permitted has been discovered
            we may be at a recursive point with an embedded
            escaped to the permitted rules. Just recurse and verify
            if that is actually the case.
         */
        if (wasPermitted && pos >= 0 && checked < 2 && (suffix != null || checkTrailer != null)) {
            // At most two extra levels run. Returning 0 sets no flags, and matches() turns that
            // into Match.no.
            int nestedFlags = matchEnd(buffer,startIdx,startIdx+pos,checked+1);
            if (!IntFlags.areAllFlagsSet(nestedFlags,FLAG_REAL_PERMITTED))
                return 0;
            if (IntFlags.areAnyFlagsSet(nestedFlags,FLAG_REAL_SUFFIX | FLAG_REAL_TRAILING))
                return 0;
        }

        return matchFlags;
    }
}
