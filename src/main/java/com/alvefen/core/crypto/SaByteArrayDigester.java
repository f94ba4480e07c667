/*
 * Declares a stepwise byte consumer: update feeds chunks and returns nothing, while doFinal, with
 * or without a last chunk, yields the single result; the static field registers the interface's
 * type.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.type.SimpleJavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaByteArrayDigester {

	@ClassType
	public static @NonNull SimpleJavaType<SaByteArrayDigester> type = SimpleJavaType
			.builder(SaByteArrayDigester.class)
			.declaration(SaByteArrayDigester.class, "type").register();

	void update(@NonNull ByteArray data);

	@NonNull
	ByteArray doFinal(@NonNull ByteArray data);

	@NonNull
	ByteArray doFinal();

}
