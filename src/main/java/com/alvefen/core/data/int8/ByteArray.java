package com.alvefen.core.data.int8;

import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.BytesCodec;
import com.alvefen.core.type.JavaType;

import java.util.function.IntPredicate;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public interface ByteArray {

	public static final @NonNull JavaType<ByteArray> rawType = JavaType.forClass(ByteArray.class);

	public int size();

	public default boolean isEmpty() {
		return size()==0;
	}

	/**
	 * Same formula as Arrays.hashCode(byte[]) over signed bytes, so equal contents hash alike
	 * across implementations.
	 */
	public static int hash(@NonNull ByteArray array) {
		int result = 1;
		for (int len = array.size(), idx = 0;idx<len;idx++)
			result = 31*result+array.get(idx);
		return result;
	}

	/**
	 * Compares only size and bytes, so arrays of different classes with the same contents are
	 * equal.
	 */
	public static boolean equals(@NonNull ByteArray v1,@NonNull ByteArray v2) {
		if (v1.size()!=v2.size())
			return false;
		for (int len = v1.size(), idx = 0;idx<len;idx++)
			if (v1.get(idx)!=v2.get(idx))
				return false;
		return true;
	}

	public byte get(@NonNegative int idx);

	/**
	 * Copies len bytes from dataOffset of this array into buffer.
	 */
	public void write(@NonNegative int dataOffset,byte @NonNull[] buffer,@NonNegative int bufferOffset,@NonNegative int len);

	public void write(@NonNull ByteWriter out);

	public @NonNull ByteArray slice(@NonNegative int offset,@NonNegative int len);

	/**
	 * A form whose contents no longer change with a buffer it was read from.
	 */
	public @NonNull ByteArray toStableForm();

	public @NonNull ByteReader openReader();

	public default byte @NonNull[] toArray() {
		byte @NonNull[] result = new byte[size()];
		write(0,result,0,result.length);
		return result;
	}

	/**
	 * True when every byte, taken as 0..255, passes the test; true for an empty array.
	 */
	public default boolean testAll(@NonNull IntPredicate test) {
		for (int len = size(), idx = 0;idx<len;idx++)
			if (!test.test(get(idx) & 0xff))
				return false;
		return true;
	}

	public default <T> @NonNull T read(@NonNull BytesCodec<T> codec) {
		return codec.readByteArray(this);
	}

	/**
	 * Wraps the array without copying it.
	 */
	public static @NonNull ImmutableByteArray valueOf(byte @NonNull[] data) {
		return new ImmutableByteArray(data);
	}

	public static <T> @NonNull ByteArray valueOf(@NonNull BytesCodec<T> codec,@NonNull T value) {
		return codec.toByteArray(value);
	}
}
