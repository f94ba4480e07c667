/*
 * Presents an entity of OpenIdProviderMetadataType as a typed Java object with seven string
 * properties, each read and written through the same chain of helpers. For every property, a
 * static AttributeWrapperType is built once at class initialisation; the per-instance awX method
 * fetches the matching AttributeWrapper from the superclass, and the public tryGet, has and get
 * methods plus the protected setter all go through that wrapper with the shared ctx. The static
 * type field lets the type system turn a raw entity into this wrapper and back. The entity's text
 * facet is reachable through toTextEntity.
 */
package com.alvefen.support.jwt;

import static com.alvefen.core.util.CommonUtil.asNonNull;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextNature;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * Holds no state of its own beyond what EntityWrapper keeps; all property values live in the
 * wrapped entity, so two wrappers over the same entity see each other's writes.
 */
public class OpenIdProviderMetadataWrapper extends EntityWrapper
implements TextNature.TextEntityNature {
 
    /**
     * The warning is suppressed because this field shares its name with a field visible from a
     * supertype, and this class's value takes precedence inside it.
     */
    @SuppressWarnings("hiding")
    private static final @NonNull String entityTypeDigest = "f2d322b751183f1c54057030f1999660a4135f7a633e0341c5a5f923f4294f72";
 
    /**
     * Registers two-way conversion with OpenIdProviderMetadataType: the lambda's c is the actor
     * context and v the value, so an entity becomes a wrapper through the protected constructor
     * and a wrapper returns to its entity through toEntity, without copying.
     */
    public static final @NonNull JavaType<@NonNull OpenIdProviderMetadataWrapper> type
            = JavaType.forClass(OpenIdProviderMetadataWrapper.class)
            .convertsFrom(
                    OpenIdProviderMetadataType.type, (c,v)->new OpenIdProviderMetadataWrapper(c, v))
            .convertsTo(OpenIdProviderMetadataType.type, (c,v)->v.toEntity());
 
    /**
     * Starts from a brand-new instance of the metadata type, so every property is initially unset
     * until a setter runs.
     */
    protected OpenIdProviderMetadataWrapper(@NonNull ActorContext ctx) {
        super(ctx, OpenIdProviderMetadataType.type.instantiate());
    }
 
    /**
     * Wraps an existing entity; the type check below only runs when the JVM has assertions
     * enabled, so a mismatched entity otherwise goes unnoticed here.
     */
    protected OpenIdProviderMetadataWrapper(@NonNull ActorContext ctx, @NonNull Entity entity) {
        super(ctx, entity);
        assert OpenIdProviderMetadataType.type.isAssignableFrom(entity.type());
    }
 
    /**
     * Delegates unchanged, leaving a hook where subclasses can clear state of their own before or
     * after the superclass does.
     */
    @Override
    protected void reset() {
        super.reset();
    }
 
    /**
     * Delegates unchanged, so subclasses can add their own completion steps around the
     * superclass's.
     */
    @Override
    protected void complete() {
        super.complete();
    }
 
    /**
     * Returns the wrapped entity itself, which is the same object the type converter hands back.
     */
    @Override
    public @NonNull Entity toEntity() {
    	return entity;
    }
 
    /**
     * Asks the entity for its facet under TextEntityType.facetKey; the method name says it is
     * created on first request.
     */
    @Override
    public @NonNull TextEntity toTextEntity() {
        return entity.getOrCreateFacet(TextEntityType.facetKey);
    }
 
    /**
     * Returns the raw schema attribute for issuer; asNonNull lets the non-null checker accept the
     * type's field as non-null.
     */
    protected final @NonNull Attribute<@NonNull String> aIssuer() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.issuer));
    }
 
    /**
     * Built once when the class initialises, so OpenIdProviderMetadataType.type and its issuer
     * field must already be set up by then.
     */
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtIssuer = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.issuer), JavaTypes.string);
 
    /**
     * Records the Java-side type the issuer value is exposed as; every property in this class uses
     * JavaTypes.string.
     */
    protected static final @NonNull Type<@NonNull String> wtIssuer = JavaTypes.string;
 
    /**
     * Looks up the instance wrapper from the superclass using the shared static descriptor, and
     * every issuer accessor below goes through it.
     */
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awIssuer() {
        return super.attributeWrapper(awtIssuer);
    }
 
    /**
     * Returns null when issuer has no value, unlike getIssuer.
     */
    public @Nullable String tryGetIssuer() {
        return (@Nullable String)awIssuer().tryGetValue(this.ctx);
    }
 
    /**
     * Calls the wrapper directly instead of tryGetIssuer but gives the same answer: true exactly
     * when a non-null value is stored.
     */
    public boolean hasIssuer() {
        return awIssuer().tryGetValue(this.ctx)!=null;
    }
 
    /**
     * The cast only states the non-null contract; what happens when the value is missing is up to
     * getValue. Call hasIssuer first if it may be unset.
     */
    public @NonNull String getIssuer() {
        return (@NonNull String)awIssuer().getValue(this.ctx);
    }
 
    /**
     * Protected, so only subclasses and this package can change the value; accepts null and
     * returns this so calls can be chained, for example setIssuer(a).setTokenEndpoint(b).
     */
    protected @NonNull OpenIdProviderMetadataWrapper setIssuer(@Nullable String value) {
        awIssuer().setValue(this.ctx, value);
        return this;
    }
 
    /**
     * Same accessor pattern as issuer, bound to the authorizationEndpoint attribute.
     */
    protected final @NonNull Attribute<@NonNull String> aAuthorizationEndpoint() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.authorizationEndpoint));
    }
 
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtAuthorizationEndpoint = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.authorizationEndpoint), JavaTypes.string);
 
    protected static final @NonNull Type<@NonNull String> wtAuthorizationEndpoint = JavaTypes.string;
 
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awAuthorizationEndpoint() {
        return super.attributeWrapper(awtAuthorizationEndpoint);
    }
 
    /**
     * Nullable read; pair with hasAuthorizationEndpoint or use getAuthorizationEndpoint when the
     * value must be present.
     */
    public @Nullable String tryGetAuthorizationEndpoint() {
        return (@Nullable String)awAuthorizationEndpoint().tryGetValue(this.ctx);
    }
 
    public boolean hasAuthorizationEndpoint() {
        return awAuthorizationEndpoint().tryGetValue(this.ctx)!=null;
    }
 
    public @NonNull String getAuthorizationEndpoint() {
        return (@NonNull String)awAuthorizationEndpoint().getValue(this.ctx);
    }
 
    protected @NonNull OpenIdProviderMetadataWrapper setAuthorizationEndpoint(@Nullable String value) {
        awAuthorizationEndpoint().setValue(this.ctx, value);
        return this;
    }
 
    /**
     * Raw attribute and wrapper for tokenEndpoint follow the issuer pattern exactly.
     */
    protected final @NonNull Attribute<@NonNull String> aTokenEndpoint() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.tokenEndpoint));
    }
 
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtTokenEndpoint = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.tokenEndpoint), JavaTypes.string);
 
    protected static final @NonNull Type<@NonNull String> wtTokenEndpoint = JavaTypes.string;
 
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awTokenEndpoint() {
        return super.attributeWrapper(awtTokenEndpoint);
    }
 
    public @Nullable String tryGetTokenEndpoint() {
        return (@Nullable String)awTokenEndpoint().tryGetValue(this.ctx);
    }
 
    public boolean hasTokenEndpoint() {
        return awTokenEndpoint().tryGetValue(this.ctx)!=null;
    }
 
    public @NonNull String getTokenEndpoint() {
        return (@NonNull String)awTokenEndpoint().getValue(this.ctx);
    }
 
    /**
     * Chainable protected setter; passing null hands null straight to the wrapper's setValue.
     */
    protected @NonNull OpenIdProviderMetadataWrapper setTokenEndpoint(@Nullable String value) {
        awTokenEndpoint().setValue(this.ctx, value);
        return this;
    }
 
    /**
     * Accessors for userinfoEndpoint, following the same wrapper chain.
     */
    protected final @NonNull Attribute<@NonNull String> aUserinfoEndpoint() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.userinfoEndpoint));
    }
 
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtUserinfoEndpoint = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.userinfoEndpoint), JavaTypes.string);
 
    protected static final @NonNull Type<@NonNull String> wtUserinfoEndpoint = JavaTypes.string;
 
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awUserinfoEndpoint() {
        return super.attributeWrapper(awtUserinfoEndpoint);
    }
 
    public @Nullable String tryGetUserinfoEndpoint() {
        return (@Nullable String)awUserinfoEndpoint().tryGetValue(this.ctx);
    }
 
    public boolean hasUserinfoEndpoint() {
        return awUserinfoEndpoint().tryGetValue(this.ctx)!=null;
    }
 
    public @NonNull String getUserinfoEndpoint() {
        return (@NonNull String)awUserinfoEndpoint().getValue(this.ctx);
    }
 
    protected @NonNull OpenIdProviderMetadataWrapper setUserinfoEndpoint(@Nullable String value) {
        awUserinfoEndpoint().setValue(this.ctx, value);
        return this;
    }
 
    /**
     * Accessors for jwksUri; the value is held as a plain string, not parsed into another type.
     */
    protected final @NonNull Attribute<@NonNull String> aJwksUri() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.jwksUri));
    }
 
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtJwksUri = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.jwksUri), JavaTypes.string);
 
    protected static final @NonNull Type<@NonNull String> wtJwksUri = JavaTypes.string;
 
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awJwksUri() {
        return super.attributeWrapper(awtJwksUri);
    }
 
    public @Nullable String tryGetJwksUri() {
        return (@Nullable String)awJwksUri().tryGetValue(this.ctx);
    }
 
    public boolean hasJwksUri() {
        return awJwksUri().tryGetValue(this.ctx)!=null;
    }
 
    public @NonNull String getJwksUri() {
        return (@NonNull String)awJwksUri().getValue(this.ctx);
    }
 
    protected @NonNull OpenIdProviderMetadataWrapper setJwksUri(@Nullable String value) {
        awJwksUri().setValue(this.ctx, value);
        return this;
    }
 
    /**
     * Accessors for registrationEndpoint, following the same wrapper chain as the properties
     * above.
     */
    protected final @NonNull Attribute<@NonNull String> aRegistrationEndpoint() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.registrationEndpoint));
    }
 
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtRegistrationEndpoint = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.registrationEndpoint), JavaTypes.string);
 
    protected static final @NonNull Type<@NonNull String> wtRegistrationEndpoint = JavaTypes.string;
 
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awRegistrationEndpoint() {
        return super.attributeWrapper(awtRegistrationEndpoint);
    }
 
    public @Nullable String tryGetRegistrationEndpoint() {
        return (@Nullable String)awRegistrationEndpoint().tryGetValue(this.ctx);
    }
 
    public boolean hasRegistrationEndpoint() {
        return awRegistrationEndpoint().tryGetValue(this.ctx)!=null;
    }
 
    public @NonNull String getRegistrationEndpoint() {
        return (@NonNull String)awRegistrationEndpoint().getValue(this.ctx);
    }
 
    protected @NonNull OpenIdProviderMetadataWrapper setRegistrationEndpoint(@Nullable String value) {
        awRegistrationEndpoint().setValue(this.ctx, value);
        return this;
    }
 
    /**
     * The scopesSupported property is also typed as a single String, so any several scopes must be
     * packed into that one value by callers.
     */
    protected final @NonNull Attribute<@NonNull String> aScopesSupported() {
        return super.attribute(asNonNull(OpenIdProviderMetadataType.type.scopesSupported));
    }
 
    protected static final @NonNull AttributeWrapperType<@NonNull String, @NonNull String> awtScopesSupported = 
            new AttributeWrapperType<>(asNonNull(OpenIdProviderMetadataType.type.scopesSupported), JavaTypes.string);
 
    protected static final @NonNull Type<@NonNull String> wtScopesSupported = JavaTypes.string;
 
    protected final @NonNull AttributeWrapper<@NonNull String, @NonNull String> awScopesSupported() {
        return super.attributeWrapper(awtScopesSupported);
    }
 
    public @Nullable String tryGetScopesSupported() {
        return (@Nullable String)awScopesSupported().tryGetValue(this.ctx);
    }
 
    public boolean hasScopesSupported() {
        return awScopesSupported().tryGetValue(this.ctx)!=null;
    }
 
    public @NonNull String getScopesSupported() {
        return (@NonNull String)awScopesSupported().getValue(this.ctx);
    }
 
    /**
     * Last setter in the chain; like the others it returns this and passes null straight to the
     * wrapper's setValue.
     */
    protected @NonNull OpenIdProviderMetadataWrapper setScopesSupported(@Nullable String value) {
        awScopesSupported().setValue(this.ctx, value);
        return this;
    }
}
