package com.alvefen.core.util;

import com.alvefen.core.data.int8.ByteArray;

import java.util.Random;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Random values from the given source, which may be a SecureRandom.
 */
public class SaRandom {
	private final @NonNull Random random;

	public SaRandom(@NonNull Random random) {
		this.random = random;
	}

	public @NonNull ByteArray randomBytes(int size) {
		byte[] bytes = new byte[size];
		random.nextBytes(bytes);
		return ByteArray.valueOf(bytes);
	}
}
