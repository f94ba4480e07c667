/*
 * Declares encryption into memory or onto a given writer, and builds a whole-array encrypt on top
 * of the in-memory writer. It also builds the property key under which a named encryptor is
 * configured.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Encryptor {
	
	public static final @NonNull Type<Encryptor> type = JavaType.forClass(Encryptor.class);

	/**
	 * done must run before the try block closes the writer, because close completes nothing and
	 * done alone appends the final block.
	 */
	public default @NonNull ByteArray encrypt(@NonNull ActorContext ctx, @NonNull ByteArray data) {
		try (CipherWriter out = encryptionWriter(ctx);) {
			out.write(data);
			return out.done();
		}
	}
	
	public @NonNull CipherWriter encryptionWriter(@NonNull ActorContext ctx);

	public @NonNull ByteWriter encryptionWriter(@NonNull ActorContext ctx, @NonNull ByteWriter writer);

	/**
	 * The key is named from "encryptor" and keyName. systemProperty chooses the system-level key
	 * kind, and the key is typed to Encryptor.
	 */
	public static @NonNull PropKey<Encryptor> propKey(@NonNull String keyName, boolean systemProperty) {
		if (systemProperty) {
			return SystemPropertyKey.valueOf(new MultiPartName("encryptor",keyName),type);

		}
		return PropertyKey.valueOf(new MultiPartName("encryptor",keyName),type);

	}


}
