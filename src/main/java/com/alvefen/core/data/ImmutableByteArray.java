/*
 * Read-only view of a slice of a byte array, given by a start offset and length into a possibly
 * larger array that the constructor stores without copying. Slicing with getByteArray produces
 * another view over the same array, and every read turns a view offset into an array index by
 * adding the slice start.
 */
package com.alvefen.core.data;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.CoreType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ImmutableByteArray
        implements ByteArray,
            Typed<CoreType<ImmutableByteArray>>,
            Debuggable {

    public ImmutableByteArray() {
        this(new byte[0],0,0);
    }
    
    public ImmutableByteArray(@NonNull byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * No bounds are checked here; callers must keep offset+len within data.
     */
    public ImmutableByteArray(@NonNull byte[] data, int offset, int len) {
        this.data = data;
        this.offset = offset;
        this.len = len;
    }
    
    private final byte[] data;
    private final int offset;
    private final int len;
    
    public @NonNull ImmutableByteArray leftPad(int size, int padChar) {
        // Builds the padded result in a MutableByteArray and wraps it as a new immutable view,
        // leaving this instance's fields as they are.
        return new MutableByteArray(getBytes()).leftPad(size, padChar).toImmutableByteArray();
    }
    
    @Override
    public ImmutableByteArray getByteArray(int offset, int len) {
        // Offsets are relative to this view and the length is clipped to what remains: a 10-byte
        // view sliced at 4 with len 20 yields 6 bytes.
        return new ImmutableByteArray(
                data, 
                this.offset+offset, 
                Math.min(this.len-offset, len));
    }

    @Override
    public int hashCode() {
        return ByteArray.hashCode(this);
    }
    
    @Override
    public boolean equals(@Nullable Object obj) {
        return (obj instanceof ByteArray)
                ? ByteArray.equals(this, (ByteArray)obj)
                : false;
    }

    @Override
    public int length() {
        return len;
    }

    @Override
    public int getByte(int dataOffset) {
        // Returns the byte as 0..255 so it cannot collide with -1, which signals an offset past
        // the end.
        return dataOffset < len
                ? data[offset+dataOffset] & 0xFF
                : -1;
    }

    @Override
    public int getBytes(int dataOffset, byte[] buffer, int bufferOffset, int len) {
        // Clips the request to the bytes left after dataOffset and returns how many were copied.
        len = Math.min(len, this.len-dataOffset);
        System.arraycopy(this.data, this.offset+dataOffset, buffer, bufferOffset, len);
        return len;
    }
    
    @Override
    public String toString() {
        return toHexString();
    }

    @Override
    public CoreType<ImmutableByteArray> type() {
        return Types.immutableByteArray;
    }

    @Override
    public @NonNull ImmutableByteArray toImmutableByteArray() {
        return this;
    }

    @Override
    public void debug(ActorContext ctx, FormattedText.FormattedTextWriter out, Level level)
        throws TypeConversionException {
        // Up to 16 bytes print as one hex string; longer content goes through a hex dump writer as
        // a single active block.
        if (length()<=16) {
            out.printfln("$[#1]", toHexString(0));
        } else {
            try (HexDump.HexDumpWriter hexOut = out.start(HexDump.format)) {
                hexOut.write(HexDump.Mode.active, data, offset, len);
            }
        }
    }
}
