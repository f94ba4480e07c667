/*
 * Turns a JSON Web Key's RSA public components into a Java security Key for verifying JWT
 * signatures and caches the result on the instance. Only RSA keys with both modulus and exponent
 * and no private exponent are accepted. Every other case ends in a JwtVerificationException tagged
 * with the key id and type. print adds the entries of extra to the inherited output at levels
 * below INFO.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonWebKey extends JsonWebKeyWrapper {

    final @NonNull Map<@NonNull MultiPartName,Object> extra = new HashMap<>();

    /**
     * Filled by the first successful toKey; a failure leaves it null, so each later call tries
     * again.
     */
    private transient @Nullable Key jceKey = null;

    public JsonWebKey(@NonNull ActorContext ctx) {
        super(ctx);
    }

    JsonWebKey(@NonNull ActorContext ctx, @NonNull Entity entity) {
        super(ctx,entity);
    }

    public @NonNull Key toKey() throws @NonNull JwtVerificationException {
        // Reads the field once into a local so the null check and the return see the same value.
        var jceKey = this.jceKey;
        if (jceKey != null)
            return jceKey;

        // A key with no type skips this check and is treated as RSA; the comparison ignores case,
        // so "rsa" passes.
        if (hasKeyType())
            if (!"RSA".equalsIgnoreCase(getKeyType())) {
                throw new JwtVerificationException(
                        new MultiPartName("safeature", "jwt", "jwks", "key","notsuppored")
                        , "Only RSA signatures are supported, not $[typ]"
                ).add("typ", getKeyType());
            }
        try {
            var factory = KeyFactory.getInstance("RSA");
            if (!hasRsaPubKeyModulus() || !hasRsaPubKeyExponent()) {
                throw new JwtVerificationException(
                        new MultiPartName("safeature", "jwt", "jsonwebkey", "invalid")
                        , "Key is missing rsa public key components"
                ).add("kid", tryGetKeyId())
                 .add("typ", tryGetKeyType());
            }
            var mod = getRsaPubKeyModulus();
            var exp = getRsaPubKeyExponent();

            // A private exponent means the JWK holds a private key, which is refused even though
            // only the public parts would be used.
            if (hasRsaPrivKeyExponent()) {
                throw new JwtVerificationException(
                        new MultiPartName("safeature", "jwt", "jsonwebkey", "invalid")
                        , "Key is a private key"
                ).add("kid", tryGetKeyId())
                 .add("typ", tryGetKeyType());
            }

            @NonNull Key key = factory.generatePublic(new RSAPublicKeySpec(mod,exp));

            this.jceKey = key;
            return key;
        } catch (GeneralSecurityException e) {
            // Covers both a missing RSA provider and a key spec that generatePublic rejects,
            // keeping the cause.
            throw new JwtVerificationException(
                    new MultiPartName("safeature", "jwt", "jsonwebkey", "invalid")
                    , "JWKS key is invalid"
                    , e
            ).add("kid", tryGetKeyId())
             .add("typ", tryGetKeyType());
        }
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer,
            @NonNull Level level) {
        super.print(ctx, writer, level);
        // Extra entries print only below INFO, and the indent block opens only when there is
        // something to print.
        if (!level.greaterThanOrEqualTo(Level.INFO) && !extra.isEmpty()) {
            writer.startFormat(Indent.format);
            for (var entry : extra.entrySet())
                writer.printKeyValueLine(entry.getKey(), entry.getValue());
            writer.endFormat();
        }
    }
}
