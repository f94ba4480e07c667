/*
 * Gathers the four crypto value types into one type catalog named sacore.crypto and registers each
 * under its own three-part name as the class initializes. The public constants expose the types,
 * and initializing them is what performs the registrations.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.cipher.AesWithRsaKeyCipher;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.crypto.key.SaRsaPublicKey;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CryptoCatalog extends TypeCatalog {
    /**
     * This field must stay above the constants below, since static fields initialize in source
     * order and add would otherwise call register on a null catalog.
     */
    public static final @NonNull CryptoCatalog catalog = new CryptoCatalog();

    private
    CryptoCatalog() {
        super(new MultiPartName("sacore", "crypto"));
    }

    private static final
    <T extends Type<?>> @NonNull T add(@NonNull T type,
                                       @NonNull Object @NonNull ... keys) {
        catalog.register(type, keys);
        return type;
    }

    public static final @NonNull JavaType<SaRsaPrivateKey> rsaPrivateKey = add(SaRsaPrivateKey.type, new MultiPartName("sacore", "crypto", "rsaPrivateKey"));
    public static final @NonNull JavaType<SaRsaPublicKey> rsaPublicKey = add(SaRsaPublicKey.type, new MultiPartName("sacore", "crypto", "rsaPublicKey"));
    public static final @NonNull JavaType<SaX509Certificate> x509 = add(SaX509Certificate.type, new MultiPartName("sacore", "crypto", "x509"));
    public static final @NonNull JavaType<AesWithRsaKeyCipher> aesWithRsaKeyCipher = add(AesWithRsaKeyCipher.type, new MultiPartName("sacore", "crypto", "aesWithRsaKeyCipher"));
}
