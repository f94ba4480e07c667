/*
 * Singleton type catalog named "safeature.jwt" that registers the six JWT-related type
 * descriptors, among them the header, payload, key and algorithm types.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JwtCatalog extends TypeCatalog {

    public static final @NonNull JwtCatalog catalog = new JwtCatalog();

    private JwtCatalog() {
        super(new MultiPartName("safeature", "jwt"));
        registerTypes(
            JwtTime.type,
            JwtHeaderType.type,
            JwtPayloadType.type,
            OpenIdProviderMetadataType.type,
            JwsSignatureAlgorithm.type,
            JsonWebKeyType.type
        );

    }

}
