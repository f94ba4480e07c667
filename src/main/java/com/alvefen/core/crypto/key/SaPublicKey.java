package com.alvefen.core.crypto.key;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.security.PublicKey;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Public key type with a registered Type and property keys named under "publicKey".
 */
public interface SaPublicKey extends PublicKey {
	public static final @NonNull Type<SaPublicKey> type = JavaType.forClass(SaPublicKey.class);

	/**
	 * Both branches use the name ("publicKey", keyName). The flag only chooses a system or
	 * ordinary property key.
	 */
	public static @NonNull PropKey<SaPublicKey> propKey(@NonNull String keyName, boolean systemProperty) {
		if (systemProperty)
			return SystemPropertyKey.valueOf(new MultiPartName("publicKey", keyName), type);
		return PropertyKey.valueOf(new MultiPartName("publicKey", keyName), type);
	}
}
