/*
 * Declares decryption of a whole byte array and of a streaming reader. It also builds the property
 * key under which a named decryptor is configured.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Decryptor {
	
	public static final @NonNull Type<Decryptor> type = JavaType.forClass(Decryptor.class);

	public @NonNull ByteArray decrypt(@NonNull ActorContext ctx, @NonNull ByteArray data);

	public @NonNull ByteReader decryptionReader(@NonNull ActorContext ctx, @NonNull ByteReader reader);
	
	/**
	 * The key is named from "decryptor" and keyName. systemProperty chooses a system-level key
	 * instead of an ordinary one; either way the key is typed to Decryptor.
	 */
	public static @NonNull PropKey<Decryptor> propKey(@NonNull String keyName, boolean systemProperty) {
		if (systemProperty) {
			return SystemPropertyKey.valueOf(new MultiPartName("decryptor",keyName),type);

		}
		return PropertyKey.valueOf(new MultiPartName("decryptor",keyName),type);

	}


}
