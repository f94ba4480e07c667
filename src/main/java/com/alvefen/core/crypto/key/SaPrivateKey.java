package com.alvefen.core.crypto.key;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.property.PropKey;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.security.PrivateKey;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Private key type with a registered Type and property keys named under "privateKey".
 */
public interface SaPrivateKey extends PrivateKey {
	public static final @NonNull Type<SaPrivateKey> type = JavaType.forClass(SaPrivateKey.class);

	/**
	 * Both branches use the name ("privateKey", keyName). The flag only chooses a system or
	 * ordinary property key.
	 */
	public static @NonNull PropKey<SaPrivateKey> propKey(@NonNull String keyName, boolean systemProperty) {
		if (systemProperty)
			return SystemPropertyKey.valueOf(new MultiPartName("privateKey", keyName), type);
		return PropertyKey.valueOf(new MultiPartName("privateKey", keyName), type);
	}

}
