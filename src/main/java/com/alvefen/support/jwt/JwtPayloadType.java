/*
 * Declares the JWT payload entity type under the name sasupport.jwt.payload and exposes it as the
 * singleton `type`. It declares eight attributes, each mapped to a JSON claim name (iss, sub, aud,
 * iat, nbf, exp, jti, azp). Each attribute includes the same two wrapper-class-file supports tied
 * to the name "JwtPayloadWrapper" and a text value support. The three time claims use JwtTime as
 * their Java type and are read as decimal text values, while the rest are plain strings.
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

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class JwtPayloadType
        extends EntityType{
    
    /**
     * Declared before `type` because static fields initialize in textual order. The attribute
     * initializers run while `type` is being constructed, and they read `wrapper`.
     */
    private static final@NonNull@UnknownKeyFor@Initialized MultiPartName wrapper= new MultiPartName("JwtPayloadWrapper");
    /**
     * Singleton built through the private no-arg constructor. JwtPayload and its wrapper refer to
     * this instance's attribute fields.
     */
    public static final@NonNull@UnknownKeyFor@Initialized JwtPayloadType type=new JwtPayloadType();


    /**
     * Lets a subclass give its own name while inheriting all of the attribute definitions.
     */
    protected JwtPayloadType(@NonNull@UnknownKeyFor@Initialized MultiPartName name) {
        super(name);
    }

    private JwtPayloadType(){
        this(new MultiPartName("sasupport","jwt","payload"));
    }

    /**
     * Adds entity-level support: the wrapper-class-file support for "JwtPayloadWrapper" and the
     * text entity support that readText and printing rely on.
     */
    @Override protected void init(){
        include(WrapperClassFile.beanSupport(wrapper,4))
            .include(TextEntityType.support());
    }

    /**
     * Read from the "iss" claim. JwtPayload.providerMetadata() builds the discovery URL from this
     * value.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized String
        > issuer = addAttribute("issuer",JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.string,"iss"));

    /**
     * Read from the "sub" claim as a plain string.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized String
        > subject = addAttribute("subject",JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.string,"sub"));

    /**
     * Read from the "aud" claim with a string text value type.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized String
        > audience = addAttribute("audience",JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.string,"aud"));

    /**
     * Read from "iat" as a decimal number and converted to JwtTime. assertValid() rejects it when
     * it lies after now.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized JwtTime
        > issuedAt = addAttribute("issuedAt",JwtTime.type)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.decimal,"iat"));

    /**
     * The "nbf" claim, read the same way as iat and checked by assertValid() with the same strict
     * after-now rule.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized JwtTime
        > notBefore = addAttribute("notBefore",JwtTime.type)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.decimal,"nbf"));

    /**
     * The "exp" claim, also a decimal JwtTime. A token fails assertValid() only when this is
     * strictly before now.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized JwtTime
        > expirationTime = addAttribute("expirationTime",JwtTime.type)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.decimal,"exp"));

    /**
     * Read from the "jti" claim as a plain string.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized String
        > jwtId = addAttribute("jwtId",JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.string,"jti"));

    /**
     * Read from the "azp" claim as a plain string. It is the last attribute this type declares.
     */
    public final@NonNull@UnknownKeyFor@Initialized AttributeType<
            @UnknownKeyFor@NonNull@Initialized String
        > authorizedParty = addAttribute("authorizedParty",JavaTypes.string)
                    .include(WrapperClassFile.beanAttrSupport(wrapper,1,176))
                    .include(WrapperClassFile.beanAttrSupport(wrapper,4,64))
                    .include(TextValueAttributeType.support(TextValueTypes.string,"azp"));

}
