package com.alvefen.core.data;

import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.util.MathUtil;

import java.io.EOFException;
import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encodes a signed long in 1 to 9 bytes. The first byte starts with one 1-bit per extra byte, then
 * a 0-bit, then the top value bits; the remaining bytes follow big-endian. Nine bytes are written
 * as 0xFF followed by the full 64-bit value.
 */
public final class VariableLengthEncoder {
    private VariableLengthEncoder() {
    }
    
    public static int calcEncodedByteCount(long value) {
        int totalBits;
        // Number of bits needed for the value including its sign bit
        if (value<0) {
            // For example, 63 needs 6 bits plus the sign, 7 in all, and fits a single byte; 100
            // needs 8 and takes the prefix.
            totalBits = 64-Long.numberOfLeadingZeros(-value)+1;
        } else {
            totalBits = 64-Long.numberOfLeadingZeros(value)+1;
        }
        if (totalBits>7) {
            // We use a unary prefix length in the first byte which determines how many
            // bytes are encoded, so add room for those prefix bits (at most 9 bytes in total).
            totalBits = Math.min(72, totalBits+MathUtil.divideAndRound(totalBits, 8)+1);
        }
        return MathUtil.divideAndRound(totalBits, 8);
    }
    public static @NonNull ByteArray encodeVarSizeLong(long value) {
        int totalBytes = calcEncodedByteCount(value);
        byte @NonNull[] data = new byte[totalBytes];
        for (int idx = 1; idx<=totalBytes; idx++) {
            // The arithmetic shift keeps the sign, so the upper bytes of a negative value fill
            // with ones.
            data[totalBytes-idx]=(byte)value;
            value>>=8;
        }
        // Clears the prefix area, then sets the top totalBytes-1 bits and leaves the next one 0.
        // One byte gets its top bit cleared and none set, two bytes start with 10, and nine bytes
        // make the first byte 0xFF.
        data[0]&=0xFF>>>(totalBytes);
        data[0]|=0xFF<<(1+(8-totalBytes));
        return new ImmutableByteArray(data);
    }
    
    public static @Nullable Long readVarSizeLong(@NonNull ByteArrayReader in) {
        long value;
        int firstByte = in.read();
        if (firstByte<0)
            return null;
        else {
            int highMask = 0x80;
            int byteCount = 0;
            int bitCount = 7;
            if (firstByte==0xFF) {
                // This is a 64 bit long value encoded with no prefix.  The normal encoding
                // mechanism cannot support such a large value so we define 0xFF followed
                // by a 64-bit long value.
                highMask = 0x0;
                bitCount=64;
                byteCount=8;
            } else {
                int testByte = firstByte;
                // Each leading 1-bit means one more byte follows. highMask grows to cover those
                // bits and the closing 0-bit, and bitCount is the value bits left in the first
                // byte. For 10xxxxxx that is one more byte, mask 0xC0, 6 bits, 14 in total.
                while ((testByte&0x80)==0x80) {
                    byteCount++;
                    testByte<<=1;
                    highMask=highMask>>>1 | 0x80;
                    bitCount--;
                }
            }
            value = firstByte & ~highMask;
            for (int offset = 1; offset<=byteCount; offset++) {
                value<<=8;
                int read = in.read();
                // A truncated value throws; null is returned only when no first byte is there.
                if (read<0)
                    throw new InsufficientDataRemaining(in.toString(), in.getOffset(), 1, 0);
                value=value | read;
                bitCount+=8;
            }
            
            // Left then arithmetic right shift sign-extends from the top value bit. In the 0xFF
            // case bitCount ends at 128, and a shift count of -64 acts as 0 because a long shift
            // uses only its low six bits.
            value<<=(64-(bitCount));
            value>>=(64-(bitCount));
        }
        return value;
    }
    
    public static @Nullable Long readVarSizeLong(@NonNull ByteReader in)
        throws IOException {
        long value;
        int firstByte = in.read();
        if (firstByte<0)
            return null;
        else {
            int highMask = 0x80;
            int byteCount = 0;
            int bitCount = 7;
            if (firstByte==0xFF) {
                // This is a 64 bit long value encoded with no prefix.  The normal encoding
                // mechanism cannot support such a large value so we define 0xFF followed
                // by a 64-bit long value.
                highMask = 0x0;
                bitCount=64;
                byteCount=8;
            } else {
                int testByte = firstByte;
                while ((testByte&0x80)==0x80) {
                    byteCount++;
                    testByte<<=1;
                    highMask=highMask>>>1 | 0x80;
                    bitCount--;
                }
            }
            value = firstByte & ~highMask;
            for (int offset = 1; offset<=byteCount; offset++) {
                int read = in.read();
                // A truncated value throws; null is returned only when no first byte is there.
                if (read<0) {
                    throw new EOFException();
                }
                value<<=8;
                value=value | read;
                bitCount+=8;
            }
            
            value<<=(64-(bitCount));
            value>>=(64-(bitCount));
        }
        return value;
    }
}
