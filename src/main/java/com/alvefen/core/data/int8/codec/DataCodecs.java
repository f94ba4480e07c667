/*
 * Shared codecs for byte arrays and booleans. byteArray writes the bytes with no length, so the
 * reader's end marks where the value stops. varLenByteArray puts a variable-length size before the
 * bytes, so one value can follow another. bool takes one byte.
 */
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DataCodecs {
	public static final @NonNull BytesCodec<ByteArray> byteArray = new BytesCodec<ByteArray>() {
		@Override
		public @NonNull ByteArray readValue(@NonNull ByteReader reader) {
			return reader.readArrayFully();
		}

		@Override
		public void writeValue(@NonNull ByteWriter writer, @NonNull ByteArray value) {
			writer.write(value);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull ByteArray value) {
			// Returns the argument itself, with no copy and no framing.
			return value;
		}
	};
	
	public static final @NonNull BytesCodec<ByteArray> varLenByteArray = new BytesCodec<ByteArray>() {
		@Override
		public @NonNull ByteArray readValue(@NonNull ByteReader reader) {
			// The length prefix is decoded as a Long and narrowed with intValue().
			int size = reader.read(VariableLengthEncoder.codec).intValue();
			return reader.readArray(size);
		}

		@Override
		public void writeValue(@NonNull ByteWriter writer, @NonNull ByteArray value) {
			// The size goes first, so readValue knows how many bytes follow.
			writer.write(VariableLengthEncoder.codec, Long.valueOf(value.size()));
			writer.write(value);
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull ByteArray value) {
			// The builder is presized to the payload length plus the number of bytes the size
			// prefix needs.
			try (ByteArrayBuilder builder = new ByteArrayBuilder(value.size()+VariableLengthEncoder.calcEncodedByteCount(value.size()))) {
				builder.write(VariableLengthEncoder.codec, Long.valueOf(value.size()));
				builder.write(value);
				return builder.done();
			}
		}
	};
	
	public static final @NonNull BytesCodec<Boolean> bool = new BytesCodec<Boolean>() {
		@Override
		public @NonNull ByteArray toByteArray(@NonNull Boolean value) {
			byte[] data = new byte[] {(byte) (value?1:0)};
			return ByteArray.valueOf(data);
		}
		
		@Override
		public void writeValue(@NonNull ByteWriter out, @NonNull Boolean value) {
			// true is written as 1, false as 0.
			out.write(value ? 1 : 0);
		}
		
		@Override
		public @NonNull Boolean readValue(@NonNull ByteReader in) {
			// Any non-zero byte reads as true, so a stored 2 decodes to true.
			return in.read() != 0;
		}
	};
}
