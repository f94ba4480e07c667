/*
 * Declares a cipher as something that both encrypts and decrypts, and builds typed property keys
 * for looking one up by name.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaCipher
		extends Encryptor,Decryptor {
	
	public static final @NonNull Type<SaCipher> type = JavaType.forClass(SaCipher.class);
	
	/**
	 * Both key kinds are named cipher plus keyName and typed to SaCipher; systemProperty picks
	 * SystemPropertyKey over the plain PropertyKey.
	 */
	static @NonNull PropKey<SaCipher> propKey(@NonNull String keyName, boolean systemProperty) {
		if (systemProperty)
			return SystemPropertyKey.valueOf(new MultiPartName("cipher",keyName),type);
		else
			return PropertyKey.valueOf(new MultiPartName("cipher",keyName),type);
	}
}
