/*
 * Adds seeking, flushing and closing to ByteWriter for writers that track their position.
 * ByteWriteWrapper forwards every ByteWriter call, including the typed writes that ByteWriter
 * supplies as defaults, to a wrapped writer. That way any overrides in the wrapped writer take
 * effect, not the interface defaults. Concrete subclasses still supply seek, flush, close and the
 * position-related methods.
 */
package com.alvefen.core.data;

import com.alvefen.core.io.PositionAware;

import java.io.Closeable;
import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface ByteWriterStream extends ByteWriter, PositionAware, Closeable {
	public void seek(long offset) throws IOException;

	public void flush() throws IOException;
		
	static abstract class ByteWriteWrapper<W extends ByteWriter> implements ByteWriterStream {
		/**
		 * The target of every forwarded write. It is fixed at construction and owned by the
		 * caller.
		 */
		protected final @NonNull W writer;

		public ByteWriteWrapper(@NonNull W writer) {
			this.writer = writer;
		}

		@Override
		public void write(int b) throws IOException {
			writer.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			writer.write(b,off,len);
		}

		/**
		 * Forwarded, not inherited, so the wrapped writer's own length-prefix encoding is used.
		 */
		@Override
		public void writeVarSizeByteArray(@NonNull ByteArray byteArray) throws IOException {
			writer.writeVarSizeByteArray(byteArray);
		}

		@Override
		public void write(@NonNull ByteArray byteArray) throws IOException {
			writer.write(byteArray);
		}

		@Override
		public void writeFixedSizeByte(int value) throws IOException {
			writer.writeFixedSizeByte(value);
		}

		@Override
		public void writeFixedSizeShort(short value) throws IOException {
			writer.writeFixedSizeShort(value);
		}

		@Override
		public void writeFixedSizeInt(int value) throws IOException {
			writer.writeFixedSizeInt(value);
		}

		@Override
		public void writeFixedSizeLong(long value) throws IOException {
			writer.writeFixedSizeLong(value);
		}

		@Override
		public void writeFixedSizeFloat(float value) throws IOException {
			writer.writeFixedSizeFloat(value);
		}

		@Override
		public void writeFixedSizeDouble(double value) throws IOException {
			writer.writeFixedSizeDouble(value);
		}
	}
}
