/*
 * Each codec is one shared instance. The fixed-length ones go through FixedLength, which writes
 * size bytes with the most significant byte first and reads them back into a long. The
 * variable-length ones pass the long form to VariableLengthEncoder.codec. On reading, both kinds
 * hand the long to a per-codec LongFunction that narrows it to the boxed type.
 */
package com.alvefen.core.data.int8.codec;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;

import java.util.function.LongFunction;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Integer codecs: fixedLen ones are big-endian two's complement of their full width, varLen ones
 * use the VariableLengthEncoder format.
 */
public final class NumberCodecs {

	private NumberCodecs() {
	}

	/**
	 * Reading one byte 0xff gives 255 in the long, which the (byte) cast turns into -1.
	 */
	public static final @NonNull BytesCodec<@NonNull Byte> int8 = new FixedLength<>(1,v->(byte) v);
	public static final @NonNull BytesCodec<@NonNull Short> fixedLenInt16 = new FixedLength<>(2,v->(short) v);
	public static final @NonNull BytesCodec<@NonNull Integer> fixedLenInt32 = new FixedLength<>(4,v->(int) v);
	/**
	 * Eight bytes fill the whole long, so no narrowing is needed and the sign comes straight from
	 * the top bit.
	 */
	public static final @NonNull BytesCodec<@NonNull Long> fixedLenInt64 = new FixedLength<>(8,v->v);

	/**
	 * The decoded long is narrowed to int.
	 */
	public static final @NonNull BytesCodec<@NonNull Integer> varLenInt32 = new VariableLength<>(v->(int) v);
	public static final @NonNull BytesCodec<@NonNull Long> varLenInt64 = new VariableLength<>(v->v);

	/**
	 * Reading gathers size bytes into a long; the narrowing in fromLong restores the sign, e.g.
	 * ff fe read as 16 bits gives -2.
	 */
	private static final class FixedLength<T extends @NonNull Number> implements BytesCodec<T> {
		private final int size;
		private final @NonNull LongFunction<T> fromLong;

		FixedLength(int size,@NonNull LongFunction<T> fromLong) {
			this.size = size;
			this.fromLong = fromLong;
		}

		private byte @NonNull[] toArray(@NonNull T value) {
			long bits = value.longValue();
			byte @NonNull[] data = new byte[size];
			// Fills from the last index backwards, taking the low byte and then shifting right
			// with sign. For example, -2 with size 2 puts fe at index 1 and ff at index 0. Bits
			// beyond size bytes are dropped.
			for (int idx = size-1;idx>=0;idx--) {
				data[idx] = (byte) bits;
				bits >>= 8;
			}
			return data;
		}

		@Override
		public @NonNull T readValue(@NonNull ByteReader in) {
			long value = 0;
			for (int idx = 0;idx<size;idx++) {
				// Checked before every byte, so a short input throws InsufficientDataRemaining
				// after the bytes that were there have been consumed.
				in.assertHasMore();
				value = (value<<8) | in.readAsInt();
			}
			return fromLong.apply(value);
		}

		@Override
		public void writeValue(@NonNull ByteWriter out,@NonNull T value) {
			out.write(toArray(value));
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull T value) {
			return ByteArray.valueOf(toArray(value));
		}
	}

	private static final class VariableLength<T extends @NonNull Number> implements BytesCodec<T> {
		private final @NonNull LongFunction<T> fromLong;

		VariableLength(@NonNull LongFunction<T> fromLong) {
			this.fromLong = fromLong;
		}

		@Override
		public @NonNull T readValue(@NonNull ByteReader in) {
			return fromLong.apply(VariableLengthEncoder.codec.readValue(in));
		}

		@Override
		public void writeValue(@NonNull ByteWriter out,@NonNull T value) {
			// Values are widened to long first, so varLenInt32 and varLenInt64 write identical
			// bytes for the same number.
			VariableLengthEncoder.codec.writeValue(out,value.longValue());
		}

		@Override
		public @NonNull ByteArray toByteArray(@NonNull T value) {
			return VariableLengthEncoder.codec.toByteArray(value.longValue());
		}
	}
}
