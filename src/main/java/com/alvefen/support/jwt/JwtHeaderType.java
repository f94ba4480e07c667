/*
 * Entity type descriptor for a JWT header named "sasupport.jwt.header". It defines five
 * attributes, each tied to its JSON member name (typ, cty, alg, kid, jwk) for text reading and
 * writing. Each attribute also gets bean support for the JwtHeaderWrapper class, which JwtHeader
 * extends. The algorithm attribute is typed as JwsSignatureAlgorithm but read from a JSON string;
 * the others are plain strings.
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

import org.checkerframework.checker.nullness.qual.NonNull;

public class JwtHeaderType extends EntityType {
    /**
     * Must stay declared before type: static fields initialize in order, and the instance fields
     * below read wrapper while type is being constructed.
     */
    private static final @NonNull MultiPartName wrapper = new MultiPartName("JwtHeaderWrapper");
    public static final @NonNull JwtHeaderType type = new JwtHeaderType();

    private JwtHeaderType() {
        super(new MultiPartName("sasupport","jwt","header"));
    }

    @Override
    protected void init() {
        // Type-level support: bean support for the wrapper class plus text entity support, which
        // JwtHeader relies on through toTextEntity().readText.
        include(WrapperClassFile.beanSupport(wrapper,4))
            .include(TextEntityType.support())
        ;
    }

    @SuppressWarnings("unused")
    public final @NonNull AttributeType<String> jwtType = addAttribute("jwtType",JavaTypes.string)
        .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
        .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
        .include(TextValueAttributeType.support(TextValueTypes.string,"typ"));

    @SuppressWarnings("unused")
    public final @NonNull AttributeType<String> contentType = addAttribute("contentType",JavaTypes.string)
        .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
        .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
        .include(TextValueAttributeType.support(TextValueTypes.string,"cty"));

    /**
     * Stored as a JwsSignatureAlgorithm value, while the "alg" member is read as a text string.
     */
    @SuppressWarnings("unused")
    public final @NonNull AttributeType<JwsSignatureAlgorithm> algorithm = addAttribute("algorithm",JwsSignatureAlgorithm.type)
        .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
        .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
        .include(TextValueAttributeType.support(TextValueTypes.string,"alg"));

    @SuppressWarnings("unused")
    public final @NonNull AttributeType<String> keyId = addAttribute("keyId",JavaTypes.string)
        .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
        .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
        .include(TextValueAttributeType.support(TextValueTypes.string,"kid"));

    /**
     * The "jwk" member is kept as a plain string; no key parsing happens at this level.
     */
    @SuppressWarnings("unused")
    public final @NonNull AttributeType<String> jsonWebKey = addAttribute("jsonWebKey",JavaTypes.string)
        .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
        .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
        .include(TextValueAttributeType.support(TextValueTypes.string,"jwk"));
}
