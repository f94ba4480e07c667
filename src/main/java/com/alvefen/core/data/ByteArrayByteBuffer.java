/*
 * Presents a fixed window (offset, len) of a java.nio ByteBuffer as a ByteArray without copying.
 * getByte uses absolute indexes and getBytes reads through a duplicate, so reads do not move the
 * wrapped buffer's position. Sub-arrays share the same buffer, and debug output switches to a hex
 * dump above 16 bytes.
 */
package com.alvefen.core.data;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.HexDump;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ByteArrayByteBuffer
		implements ByteArray, Typed<SimpleJavaType<ByteArrayByteBuffer>>, Debuggable {
	public static final @NonNull SimpleJavaType<ByteArrayByteBuffer> type
			= SimpleJavaType.builder(ByteArrayByteBuffer.class, Types.byteArray)
					.declaration(ByteArrayByteBuffer.class, "type").register();
	private final java.nio.@NonNull ByteBuffer data;
	private final int offset;
	private final int len;

	public ByteArrayByteBuffer() {
		this(java.nio.ByteBuffer.allocateDirect(0), 0, 0);
	}

	/**
	 * The window runs from index 0 to the limit, ignoring the buffer's current position.
	 */
	public ByteArrayByteBuffer(java.nio.@NonNull ByteBuffer data) {
		this(data, 0, data.limit());
	}

	public ByteArrayByteBuffer(java.nio.@NonNull ByteBuffer data, int offset, int len) {
		this.data = data;
		this.offset = offset;
		this.len = len;
	}

	@Override
	public @NonNull ByteArrayByteBuffer getByteArray(int offset, int len) {
		// offset is relative to this window, and the length is clamped to what the window has
		// left. A 10-byte window asked for (8, 5) gives length 2.
		return new ByteArrayByteBuffer(data, this.offset + offset,
				Math.min(this.len - offset, len));
	}

	@Override
	public int hashCode() {
		return ByteArray.hashCode(this);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof ByteArray other)
			return ByteArray.equals(this, other);
		return false;
	}

	@Override
	public int length() {
		return len;
	}

	@Override
	public int getByte(int dataOffset) {
		// Past the end this returns -1 instead of throwing. ByteArrayReader.read treats -1 as end
		// of data.
		if (dataOffset < len) {
			return this.data.get(this.offset + dataOffset) & 0xff;
		}
		return -1;
	}

	@Override
	public int getBytes(int dataOffset, byte @NonNull [] buffer, int bufferOffset, int len) {
		int calcLen = Math.min(len, this.len - dataOffset);
		// A duplicate has its own position, so setting it leaves the shared buffer's position
		// untouched. The count is clamped to the bytes left in the window.
		var copy = data.duplicate();
		copy.position(offset + dataOffset);
		copy.get(buffer, bufferOffset, calcLen);
		return calcLen;
	}

	@Override
	public @NonNull String toString() {
		return toHexString(true);
	}

	@Override
	public @NonNull SimpleJavaType<ByteArrayByteBuffer> type() {
		return type;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,
			@NonNull Level level)
			throws TypeConversionException {
		if (length() <= 16) {
			out.printfln("$[#1]", toHexString(0));
		} else {
			var data = new byte[length()];
			getBytes(0, data, 0, data.length);
			try (var hexOut = out.start(HexDump.format)) {
				hexOut.write(HexDump.Mode.active, data, 0, data.length);
			}
		}
	}
}
