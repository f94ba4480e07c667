/*
 * Declares a byte source with three primitive operations (single-byte read, bulk read, skip) and
 * builds every other read on top of them as default methods. Each "Fully" variant calls its
 * lenient counterpart and turns a short or missing result into an EOFException, so callers choose
 * between a null or short result and an exception. Length-prefixed arrays and variable-size longs
 * go through readVarSizeLong, which delegates to VariableLengthEncoder. Fixed-size numbers read an
 * exact number of raw bytes and convert them through ByteArray.
 */
package com.alvefen.core.data;

import java.io.EOFException;
import java.io.IOException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Represents the ability to read bytes from some data source.
 * 
 * The origin of the data being read is an abstract concept.
 */
public interface ByteReader {	
	/**
	 * Returns the next byte, or a negative value once no byte is left; readFully() relies on that
	 * sign.
	 */
	public int read() throws IOException;
	
	// Does not allow for reads beyond 2GB
	public int read(@NonNull byte[] data,@NonNegative int off, @NonNegative int len) throws IOException;

	public long skip(long count) throws IOException;
		
	/**
	 * A negative result from read() means the data has ended, so it becomes an EOFException rather
	 * than a value.
	 */
	default int readFully() throws IOException {
		int read = read();
		if (read >= 0)
			return read;
		throw new EOFException("Cannot read another byte from " + this);
	}
	
	default @NonNull ByteArray readFully(@NonNegative int len) throws IOException {
		return new ImmutableByteArray(readFully(new byte[len],0,len));
	}
	
	/**
	 * Loops because one bulk read may return fewer bytes than asked: a 10-byte request answered 6
	 * then 4 advances off by 6 and finishes. A read returning zero or less throws, which also
	 * keeps the loop from spinning.
	 */
	default @NonNull byte[] readFully(@NonNull byte[] data, @NonNegative int off, @NonNegative int len) throws IOException {								
		assert off >= 0 : "Offset " + off + " is invald";
		while (len > 0) {
			int read = read(data, off, len);
			if (read <= 0)
				throw new EOFException();
			off += read;
			len -= read;
		}
				
		return data;
	}
	
	/**
	 * Drains the source in 16 KiB chunks until read reports the end, so it can block or grow
	 * without limit on an endless source. Returns null rather than an empty array when nothing at
	 * all was read.
	 */
	default @Nullable ByteArray readRawByteArray() throws IOException {
		@NonNull MutableByteArray copy = new MutableByteArray();			
		@NonNull byte[] buffer = new byte[16*1024];
		int read;
		while ((read = read(buffer, 0, buffer.length)) >= 0)
			copy.write(buffer, 0, read);
		
		if (copy.length() > 0)
			return copy;
		return null;
	}
	
	default @NonNull ByteArray readRawByteArrayFully() throws IOException {
		@Nullable ByteArray byteArray = readRawByteArray();
		if (byteArray == null)
			throw new EOFException("Unable to read ByteArray from " + this);
		return byteArray;
	}
	
	/**
	 * Rejects both a missing result and a short one, so the caller gets exactly len bytes or an
	 * exception.
	 */
	default @NonNull ByteArray readRawByteArrayFully(@Positive int len) throws IOException {
		@Nullable ByteArray byteArray = readRawByteArray(len);
		if (byteArray == null)
			throw new EOFException("Trying to read " + len + " byte(s)");
		
		if (byteArray.length() != len)
			throw new EOFException("Tried to read " + len + " byte(s), received " + byteArray.length() + ".");
		
		return byteArray;
	}
	
	/**
	 * Reads at most len bytes, stopping early at the end of the data, so the result can be shorter
	 * than len. The scratch buffer is sized to the smaller of len and 16 KiB to avoid
	 * over-allocating for small reads.
	 */
	default @Nullable ByteArray readRawByteArray(@Positive int len) throws IOException {
		@NonNull MutableByteArray copy = new MutableByteArray();
		@NonNull byte[] buffer = new byte[Math.min(len, 16*1024)];
		while (len > 0) {
			int read = read(buffer,0,Math.min(len, buffer.length));
			if (read < 0)
				len = 0;
			else {
				copy.write(buffer, 0, read);
				len-=read;
			}
		}
		
		return new ImmutableByteArray(copy.getBytes());
	}
	
	/**
	 * A missing size gives null, a size of zero or less gives the shared empty array, and a size
	 * above Integer.MAX_VALUE throws because arrays are int-indexed.
	 */
	default @Nullable ByteArray readVarSizeByteArray() throws IOException {
		@Nullable Long size = readVarSizeLong();
		if (size != null) {
			if (size <= 0)
				return ImmutableByteArray.emptyByteArray;
			if (size > Integer.MAX_VALUE)
				throw new IOException("Invalid byte array size " + size + " from " + this);
			return readRawByteArray(size.intValue());
		}
		return null;
	}
	
	/**
	 * Unlike readVarSizeByteArray, a missing size is not an error here: both null and non-positive
	 * sizes give the empty array.
	 */
	default @NonNull ByteArray readVarSizeByteArrayFully() throws IOException {
		@Nullable Long size = readVarSizeLong();
		if (size != null && size > Integer.MAX_VALUE)
			throw new IOException("Invalid byte array size " + size + " from " + this);
		if (size != null && size > 0)
			return readRawByteArrayFully(size.intValue());
		
		return ImmutableByteArray.emptyByteArray;
	}
	
	default @Nullable Long readVarSizeLong() throws IOException {
		return VariableLengthEncoder.readVarSizeLong(this);
	}

	default long readVarSizeLongFully() throws IOException {
		Long value = readVarSizeLong();
		if (value != null)
			return value;
		throw new EOFException("Unable to read long from " + this);
	}

	/**
	 * skip may move less than asked, so it is repeated. A skip of zero or less throws, to avoid
	 * looping forever at the end of the data.
	 */
	default void skipFully(@NonNegative long len) throws IOException {
		while (len > 0) {
			long skipped = skip(len);
			if (skipped <= 0)
				throw new EOFException();
			len-=skipped;
		}
	}

	default int readByte() throws IOException {
		return readRawByteArrayFully(1).asInteger();
	}
	
	default short readFixedSizeShort() throws IOException {
		return (short)readRawByteArrayFully(2).asInteger();
	}

	default int readFixedSizeInt() throws IOException {
		return readRawByteArrayFully(4).asInteger();
	}

	default long readFixedSizeLong() throws IOException {
		return readRawByteArrayFully(8).asLong();
	}

	/**
	 * Reinterprets the four bytes read by readFixedSizeInt as IEEE 754 bits rather than converting
	 * numerically.
	 */
	default float readFixedSizeFloat() throws IOException {
		return Float.intBitsToFloat(readFixedSizeInt());
	}

	default double readFixedSizeDouble() throws IOException {
		return Double.longBitsToDouble(readFixedSizeLong());
	}
}
