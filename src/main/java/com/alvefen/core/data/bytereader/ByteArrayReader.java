package com.alvefen.core.data.bytereader;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.VariableLengthEncoder;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Reads a ByteArray sequentially. offset only moves by bytes actually read or skipped, so it never
 * passes the end. Nothing here throws IOException: the end of data gives -1 or null, and the
 * Fully methods throw InsufficientDataRemaining.
 */
public class ByteArrayReader implements ByteReaderStream, Debuggable {
	private final @NonNull ByteArray data;
	private @NonNegative int offset;

	public ByteArrayReader(@NonNull ByteArray data) {
		this.data = data;
		offset = 0;
	}

	public ByteArrayReader(byte[] data) {
		this(new ImmutableByteArray(data));
	}

	public byte[] getRange(int offset, int len) {
		// The range is clipped to the end of the data and does not move offset. A range past the
		// end gives an empty array.
		len = Math.min(len, data.length() - offset);
		if (len > 0) {
			var copy = new byte[len];
			int read = data.getBytes(offset, copy, 0, len);
			if (read < len)
				throw new IllegalStateException();
			return copy;
		}
		return new byte[0];
	}

	public long getLength() {
		return data.length();
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public long skip(long amount) {
		// Clamped to the bytes remaining and to int range, e.g. skip(100) with 10 bytes left
		// returns 10.
		int skipAmount = CommonUtil.min((long) Integer.MAX_VALUE, amount, data.length() - getOffset())
				.intValue();
		offset += skipAmount;
		return skipAmount;
	}

	@Override
	public int read() {
		int read = data.getByte(offset);
		// At the end getByte gives -1 and offset stays put, so later reads keep returning -1.
		if (read >= 0) {
			offset += 1;
		}
		return read;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,
			Level level)
			throws TypeConversionException {
		try (var hex = out.start(HexDump.format)) {
			hex.write(HexDump.Mode.plain, data);
		}
	}

	@Override
	public String toString() {
		return "ByteArrayReader[" + offset + "/" + data.length() + "]";
	}

	@Override
	public int read(byte[] data, int offset, int len) {
		// offset advances by the count actually copied, which may be less than len near the end.
		// At the end this returns -1, so loops that read until a negative count stop there.
		if (len > 0 && bytesRemaining() == 0)
			return -1;
		int read = this.data.getBytes(this.offset, data, offset, len);
		if (read >= 0) {
			this.offset += read;
		}
		return read;
	}

	@Override
	public void close() {
	}

	public long bytesRemaining() {
		return data.length() - offset;
	}

	@Override
	public int readFully() {
		int read = read();
		if (read >= 0)
			return read;
		throw new InsufficientDataRemaining(toString(), offset, 1, 0);
	}

	/**
	 * Copies len bytes, or throws without moving when fewer remain.
	 */
	@Override
	public @NonNull ByteArray readRawByteArrayFully(@Positive int len) {
		if (len > bytesRemaining())
			throw new InsufficientDataRemaining(toString(), offset, len, (int) bytesRemaining());
		var result = new ImmutableByteArray(getRange(offset, len));
		offset += len;
		return result;
	}

	/**
	 * The rest of the data, or null when nothing remains.
	 */
	@Override
	public @Nullable ByteArray readRawByteArray() {
		if (bytesRemaining() == 0)
			return null;
		return readRawByteArrayFully((int) bytesRemaining());
	}

	@Override
	public @Nullable Long readVarSizeLong() {
		return VariableLengthEncoder.readVarSizeLong(this);
	}

	@Override
	public long readVarSizeLongFully() {
		@Nullable Long value = readVarSizeLong();
		if (value != null)
			return value;
		throw new InsufficientDataRemaining(toString(), offset, 1, 0);
	}

	/**
	 * Null only when there is no length prefix; a shorter rest than the prefix gives is returned
	 * as it is.
	 */
	@Override
	public @Nullable ByteArray readVarSizeByteArray() {
		@Nullable Long size = readVarSizeLong();
		if (size == null)
			return null;
		if (size <= 0)
			return ImmutableByteArray.emptyByteArray;
		return readRawByteArrayFully((int) Math.min(size, bytesRemaining()));
	}

	/**
	 * A missing prefix or a size of zero gives the empty array; a size past the end throws.
	 */
	@Override
	public @NonNull ByteArray readVarSizeByteArrayFully() {
		@Nullable Long size = readVarSizeLong();
		if (size == null || size <= 0)
			return ImmutableByteArray.emptyByteArray;
		if (size > bytesRemaining())
			throw new InsufficientDataRemaining(toString(), offset, (int) Math.min(size, Integer.MAX_VALUE), (int) bytesRemaining());
		return readRawByteArrayFully(size.intValue());
	}

}
