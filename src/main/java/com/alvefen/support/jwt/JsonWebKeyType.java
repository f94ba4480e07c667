/*
 * Declares the attributes of a JSON Web Key as one shared entity type. Each attribute is bound to
 * its JWK member name for text reading and writing and is registered with the wrapper support
 * named JsonWebKeyWrapper, which JsonWebKey extends. init adds the same wrapper support at type
 * level, plus text support under the name Header. The RSA modulus and exponent are decoded from
 * base64url into BigInteger, while the private exponent stays a string, since JsonWebKey.toKey
 * only tests whether it is present.
 */
package com.alvefen.support.jwt;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.type.JavaTypes;

import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonWebKeyType extends EntityType {
    private static final @NonNull MultiPartName wrapper = new MultiPartName("JsonWebKeyWrapper");

    /**
     * Single instance; the private constructor means every user shares it and its attribute
     * fields.
     */
    public final static @NonNull JsonWebKeyType type = new JsonWebKeyType();

    private JsonWebKeyType() {
        super(new MultiPartName("sasupport", "jwt", "jsonWebKey"));
    }

    @Override
    protected void init() {
        this.include(WrapperClassFile.beanSupport(wrapper, 4))
            .include(TextEntityType.support("Header"));
    }

    /**
     * Every attribute below carries the same two wrapper registrations and differs only in name,
     * Java type and JWK member name, so a new attribute follows the same pattern.
     */
    public final @NonNull AttributeType<@NonNull String> keyId =
            addAttribute("keyId", JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "kid"));

    public final @NonNull AttributeType<@NonNull String> keyType =
            addAttribute("keyType", JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "kty"));

    /**
     * use is stored here but toKey does not check it.
     */
    public final @NonNull AttributeType<@NonNull String> use =
            addAttribute("use", JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "use"));

    /**
     * Held as a JwsSignatureAlgorithm but read and written in text as a plain string under alg.
     */
    public final @NonNull AttributeType<@NonNull JwsSignatureAlgorithm> algorithm =
            addAttribute("algorithm", JwsSignatureAlgorithm.type)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "alg"));

    public final @NonNull AttributeType<@NonNull String> operations =
            addAttribute("operations", JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "key_ops"));

    /**
     * x5u is kept as text only; nothing in toKey reads it.
     */
    public final @NonNull AttributeType<@NonNull String> x509Url =
            addAttribute("x509Url", JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "x5u"));

    /**
     * n arrives as base64url text and becomes the BigInteger that RSAPublicKeySpec takes in
     * JsonWebKey.toKey.
     */
    public final @NonNull AttributeType<@NonNull BigInteger> rsaPubKeyModulus =
            addAttribute("rsaPubKeyModulus", JavaTypes.bigInteger)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.b64url, "n"));

    public final @NonNull AttributeType<@NonNull BigInteger> rsaPubKeyExponent =
            addAttribute("rsaPubKeyExponent", JavaTypes.bigInteger)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.b64url, "e"));

    public final @NonNull AttributeType<@NonNull String> rsaPrivKeyExponent =
            addAttribute("rsaPrivKeyExponent", JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper, 4, 64))
                    .include(TextValueAttributeType.support(TextValueTypes.string, "d"));

}
