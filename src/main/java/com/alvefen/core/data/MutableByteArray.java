/*
 * Growable byte buffer with a logical length and one cursor that serves both writing and
 * sequential reading. Writes at the cursor store through setByte or setBytes, which grow the
 * backing array via ensureCapacity and raise the length, and then advance the cursor; the
 * cursor-based getByte, getBytes and getByteArray read from that same position and advance it too.
 * seek can move the cursor past the length, which extends the length to match. Immutable views
 * from getByteArray and toImmutableByteArray wrap the current backing array rather than a copy.
 */
package com.alvefen.core.data;

import com.alvefen.core.io.PositionAware;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.CoreInstType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Arrays;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MutableByteArray
        implements ByteArray,
            ByteWriter,
            Typed<CoreInstType<MutableByteArray>>,
            PositionAware,
            Debuggable {
    
    /**
     * data is the backing store and may be longer than len, the logical length; writeCursor is the
     * shared read and write position.
     */
    private byte @NonNull [] data;
    private int len;
    private int writeCursor;
    
    public MutableByteArray() {
        this.data = new byte[32];
        this.len=0;
        this.writeCursor=0;
    }
    
    public MutableByteArray(int size) {
        this.data = new byte[size];
        this.len=0;
        this.writeCursor=0;
    }
    
    public MutableByteArray(byte[] data) {
        this.data=data;
        // Adopts the given array without copying; the content counts as full and the cursor sits
        // at its end, ready to append.
        this.writeCursor=this.len=data.length;
    }
    
    /**
     * Only resets the length and cursor; old bytes stay in the buffer and reappear if a later seek
     * extends the length over them.
     */
    public void clear() {
        len = 0;
        writeCursor=0;
    }
    
    public @NonNull MutableByteArray leftPad(int size, int padChar) {
        int currentLen = len;
        if (currentLen<size) {
            ensureCapacity(size);
            // The cursor moves to the new end so later writes append after the padded content.
            this.len = this.writeCursor = size;
            
            // Copies from the last byte backwards because source and destination overlap. E.g.
            // "abc" padded to 5 with '0': the bytes move to indexes 4, 3 and 2, then indexes 0 and
            // 1 are filled, giving "00abc".
            for (int idx=1; idx<=currentLen; idx++) {
                data[size-idx] = data[currentLen-idx];
            }
            
            int startPos = size-currentLen;
            
            for (int idx=0; idx<startPos; idx++) {
                data[idx] = (byte)padChar;
            }
        }
        return this;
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
    
    public @NonNull ByteWriter openWriter() {
        return this;
    }
    
    @Override
    public @NonNull ImmutableByteArray getByteArray(int offset, int len) {
        // The view shares the current backing array: in-place writes show through it until
        // ensureCapacity replaces the array.
        return new ImmutableByteArray(data, offset, Math.min(this.len-offset, len));
    }
    
    public @NonNull ImmutableByteArray getByteArray(int len) {
        // Reads from the cursor and advances it by the bytes actually returned, which may be fewer
        // than len near the end.
        var data = getByteArray(writeCursor, len);
        writeCursor+=data.length();
        return data;
    }

    @Override
    public int getBytes(int dataOffset, byte @NonNull[] buffer, int bufferOffset, int len) {
        // Returns -1 at or past the end, even for a zero-length request, so cursor readers can
        // tell end of data from an empty read.
        if (dataOffset>=this.len) {
            return -1;
        }
        len = Math.min(len, this.len-dataOffset);
        System.arraycopy(this.data, dataOffset, buffer, bufferOffset, len);
        return len;
    }
    
    public int getBytes(byte @NonNull[] buffer, int bufferOffset, int len) {
        // Advances the cursor only on a successful read; a -1 result leaves it where it was.
        len = getBytes(writeCursor, buffer, bufferOffset, len);
        if (len>=0)
            writeCursor+=len;
        return len;
    }

    @Override
    public void write(@NonNull ByteArray byteArray) {
        setBytes(writeCursor, byteArray, 0, byteArray.length());
        writeCursor+=byteArray.length();
    }
    
    @Override
    public void writeVarSizeByteArray(@NonNull ByteArray byteArray) {
        // Length prefix in VariableLengthEncoder's variable-size encoding, followed by the raw
        // bytes.
        writeVarSizeLong(byteArray.length());
        write(byteArray);
    }
    
    public @NonNull MutableByteArray setByte(int dataOffset, int value) {
        // Writing past the length sets it to dataOffset+1; any gap between the old length and
        // dataOffset becomes content holding whatever bytes the buffer already had.
        ensureCapacity(dataOffset+1);
        data[dataOffset]=(byte)value;
        if (len<dataOffset+1)
            len=dataOffset+1;
        return this;
    }

    public @NonNull MutableByteArray setBytes(int dataOffset, byte @NonNull[] buffer, int bufferOffset, int len) {
        ensureCapacity(dataOffset+len);
        System.arraycopy(buffer, bufferOffset, data, dataOffset, len);
        this.len=Math.max(this.len, dataOffset+len);
        return this;
    }
    
    public @NonNull MutableByteArray setBytes(int dataOffset, @NonNull ByteArray buffer, int bufferOffset, int len) {
        ensureCapacity(dataOffset+len);
        // Raises the length by the count the source actually copied, not by the requested len.
        len = buffer.getBytes(bufferOffset, data, dataOffset, len);
        this.len=Math.max(this.len, dataOffset+len);
        return this;
    }
    
    protected void ensureCapacity(@NonNegative int requiredLength) {
        if (data.length<requiredLength) {
            // An empty buffer must still be able to grow
            int newLength = Math.max(data.length, 1);
            while (newLength<requiredLength) {
                // Grows by a factor of four per step: a 32-byte buffer needing 100 becomes 128,
                // and an empty one needing 10 goes 1, 4, 16.
                newLength<<=2;
            }
            this.data = Arrays.copyOf(data, newLength);
        }
    }

    @Override
    public long getOffset() {
        return writeCursor;
    }
    
    @Override
    public int length() {
        return len;
    }
    
    @Override
    public int getByte(int dataOffset) {
        return dataOffset < len
                ? data[dataOffset] & 0xFF
                : -1;
    }
    
    public int getByte() {
        // Sequential read at the cursor that advances it; at the end it returns -1 without moving.
        return writeCursor < len
                ? data[writeCursor++] & 0xFF
                : -1;
                
    }
    
    @Override
    public String toString() {
        return "Mutable[x'"+toHexString()+"']";
    }
    
    public void seek(int position) {
        // A seek past the length extends the length to the cursor, e.g. length 20 and seek 32 give
        // length 32, with bytes 20..31 taken from the buffer as it stands.
        ensureCapacity(position);
        this.writeCursor=position;
        if (len<writeCursor)
            len=writeCursor;
    }
    
    @Override
    public @NonNull ImmutableByteArray toImmutableByteArray() {
        // Shares the backing array, just as getByteArray does.
        return new ImmutableByteArray(data, 0, len);
    }

    @Override
    public CoreInstType<MutableByteArray> type() {
        return Types.mutableByteArray;
    }

    @Override
    public void write(int b) {
        setByte(writeCursor, b);
        writeCursor++;
    }
    
    public void write(byte @NonNull[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte @NonNull[] b, int offset, int len) {
        setBytes(writeCursor, b, offset, len);
        writeCursor+=len;
    }
    
    @Override
    public void writeVarSizeLong(long value) {
        write(VariableLengthEncoder.encodeVarSizeLong(value));
    }
    
    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level)
        throws TypeConversionException {
        if (length()<=16) {
            out.printfln("$[#1]", toHexString());
        } else {
            try (HexDump.HexDumpWriter hexOut = out.start(HexDump.format)) {
                // When the cursor is inside the content, bytes before it print active and the rest
                // inactive, which marks the read and write position in the dump.
                if (writeCursor<len) {
                    hexOut.write(HexDump.Mode.active, data, 0, writeCursor);
                    hexOut.write(HexDump.Mode.inactive, data, writeCursor, len-writeCursor);
                } else {
                    hexOut.write(HexDump.Mode.active, data, 0, len);
                }
            }
        }
    }
    
    /**
     * Demo: writes 20 bytes, overwrites offset 16, seeks to 32 to open a gap and writes one byte
     * there, then rewinds to 16 so the dump splits active and inactive at that point.
     */
    public static void main(@NonNull String[] args) throws Exception {
        try (var ctx = ActorContext.toCommandLineContext()) {
            MutableByteArray ba = new MutableByteArray();
            ba.write(ByteArray.valueOf("1234567890abcdef".getBytes()));
            ba.write("1234".getBytes(), 0, 4);
            ba.seek(16);
            ba.write('9');
            ba.seek(32);
            ba.write('0');
            ba.seek(16);
            ba.debug(ctx, ctx.stdout(), Level.INFO);
        }
    }
}
