package com.alvefen.core.data.bytereader;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ImmutableByteArray;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.io.IOException;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Reads a ByteArray sequentially. offset only moves by bytes actually read or skipped, so it never
 * passes the end. read() declares no IOException: ByteArrayUtil and VariableLengthEncoder call it
 * unchecked.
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

	public byte[] getRange(int offset, int len) throws IOException {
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
	public long skip(long amount) throws IOException {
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
	public int read(byte[] data, int offset, int len) throws IOException {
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
	public void close() throws IOException {
	}

	public long bytesRemaining() {
		return data.length() - offset;
	}

}
