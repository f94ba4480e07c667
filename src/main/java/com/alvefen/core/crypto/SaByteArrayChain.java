/*
 * Defines a stepwise byte transform in which each call returns the output to append in order: init
 * first gives any leading bytes, update handles each chunk, and one of the doFinal forms ends the
 * message, optionally with a last chunk. The static type field registers the interface with the
 * type system.
 */
package com.alvefen.core.crypto;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.type.SimpleJavaType;

import java.security.GeneralSecurityException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaByteArrayChain {

	@ClassType
	public static @NonNull SimpleJavaType<SaByteArrayChain> type = SimpleJavaType
			.builder(SaByteArrayChain.class)
			.declaration(SaByteArrayChain.class, "type").register();

	@NonNull
	ByteArray init() throws GeneralSecurityException;

	@NonNull
	ByteArray update(@NonNull ByteArray data) throws GeneralSecurityException;

	@NonNull
	ByteArray doFinal(@NonNull ByteArray data) throws GeneralSecurityException;

	@NonNull
	ByteArray doFinal() throws GeneralSecurityException;

}
