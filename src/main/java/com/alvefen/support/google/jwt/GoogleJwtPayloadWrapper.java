/*
 * Gives typed Java access to a Google JWT payload entity whose attributes are declared in
 * GoogleJwtPayloadType. The registered JavaType turns such entities into wrappers through the
 * two-argument constructor and turns wrappers back through toEntity. Claim values are read and
 * written through attribute wrappers looked up on the held entity, using the actor context kept by
 * the base class. Each claim repeats one pattern: a static AttributeWrapperType, accessors for the
 * raw attribute and its wrapper, then tryGet, has, get and a protected chaining setter.
 */
package com.alvefen.support.google.jwt;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextNature;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.jwt.JwtPayloadWrapper;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class GoogleJwtPayloadWrapper extends JwtPayloadWrapper implements TextNature.TextEntityNature {
    private final static String entityTypeDigest = "4b17787259ba87947351e9c6c571364d11eae9adc0a83e6c6dd4721e4ab86167";
    /**
     * The to-entity converter ignores its context argument c and returns the entity the wrapper
     * already holds.
     */
    public static final JavaType<GoogleJwtPayloadWrapper> type = (JavaType) JavaType.forClass(GoogleJwtPayloadWrapper.class)
            .convertsFrom(GoogleJwtPayloadType.type, GoogleJwtPayloadWrapper::new)
            .convertsTo(GoogleJwtPayloadType.type, (c, v) -> v.toEntity()); 
    
    /**
     * Wraps a newly instantiated GoogleJwtPayloadType entity rather than an existing one.
     */
    protected GoogleJwtPayloadWrapper(ActorContext ctx) {
        super(ctx, GoogleJwtPayloadType.type.instantiate());
    }

    protected GoogleJwtPayloadWrapper(ActorContext ctx, Entity entity) {
        super(ctx, entity);
        // Checked only when JVM assertions are enabled (-ea); without them an entity of an
        // unrelated type is accepted here.
        assert GoogleJwtPayloadType.type.isAssignableFrom(entity.type());
    }

    /**
     * Both overrides only delegate, so reset and completion behave exactly as in
     * JwtPayloadWrapper.
     */
    @Override
    protected void reset() {
        super.reset();
    }
    
    @Override
    protected void complete() {
        super.complete();
    }
    
    @Override
    public Entity toEntity() {
        // Returns the held entity itself rather than building a new one from the claim values.
        return entity;
    }
    
    @Override
    public TextEntity toTextEntity() {
        // Asks the wrapped entity for its text facet under TextEntityType.facetKey, creating it
        // when there is none yet.
        return entity.getOrCreateFacet(TextEntityType.facetKey);
    }
    

    /**
     * Reading GoogleJwtPayloadType.type here forces that class to initialise first, so its
     * attribute fields exist before this static field pairs the name attribute with its String
     * value type.
     */
    protected final static AttributeWrapperType<String,String> awtName = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.name),JavaTypes.string);
    protected final static Type<String> wtName = JavaTypes.string;
    /**
     * Returns the entity's raw attribute for name, bypassing the value wrapper used by the public
     * accessors.
     */
    protected final Attribute<String> aName() {
        return super.<String>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.name));
    }
    protected final AttributeWrapper<String,String> awName() {
        return super.attributeWrapper(awtName);
    }
    /**
     * Returns null when name has no value, whereas getName promises a non-null result.
     */
    public @Nullable String tryGetName() {
        return awName().tryGetValue(ctx);
    }
    /**
     * Built on the same tryGetValue call, so it cannot tell an absent claim from one stored as
     * null.
     */
    public boolean hasName() {
        return awName().tryGetValue(ctx) != null;
    }
    public @NonNull String getName() {
        return awName().getValue(ctx);
    }
    /**
     * Protected, so only subclasses and this package can change claims; null is accepted, and this
     * is returned so calls chain, e.g. setName(a).setEmail(b).
     */
    protected @NonNull GoogleJwtPayloadWrapper setName(@Nullable String value) {
        awName().setValue(ctx,value);
        return this;
    }

    /**
     * Same pattern as name; the given_name text key comes from GoogleJwtPayloadType, not from
     * here.
     */
    protected final static AttributeWrapperType<String,String> awtGivenName = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.givenName),JavaTypes.string);
    protected final static Type<String> wtGivenName = JavaTypes.string;
    protected final Attribute<String> aGivenName() {
        return super.<String>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.givenName));
    }
    protected final AttributeWrapper<String,String> awGivenName() {
        return super.attributeWrapper(awtGivenName);
    }
    public @Nullable String tryGetGivenName() {
        return awGivenName().tryGetValue(ctx);
    }
    public boolean hasGivenName() {
        return awGivenName().tryGetValue(ctx) != null;
    }
    public @NonNull String getGivenName() {
        return awGivenName().getValue(ctx);
    }
    protected @NonNull GoogleJwtPayloadWrapper setGivenName(@Nullable String value) {
        awGivenName().setValue(ctx,value);
        return this;
    }

    protected final static AttributeWrapperType<String,String> awtFamilyName = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.familyName),JavaTypes.string);
    protected final static Type<String> wtFamilyName = JavaTypes.string;
    protected final Attribute<String> aFamilyName() {
        return super.<String>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.familyName));
    }
    protected final AttributeWrapper<String,String> awFamilyName() {
        return super.attributeWrapper(awtFamilyName);
    }
    public @Nullable String tryGetFamilyName() {
        return awFamilyName().tryGetValue(ctx);
    }
    public boolean hasFamilyName() {
        return awFamilyName().tryGetValue(ctx) != null;
    }
    public @NonNull String getFamilyName() {
        return awFamilyName().getValue(ctx);
    }
    protected @NonNull GoogleJwtPayloadWrapper setFamilyName(@Nullable String value) {
        awFamilyName().setValue(ctx,value);
        return this;
    }

    protected final static AttributeWrapperType<String,String> awtEmail = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.email),JavaTypes.string);
    protected final static Type<String> wtEmail = JavaTypes.string;
    protected final Attribute<String> aEmail() {
        return super.<String>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.email));
    }
    protected final AttributeWrapper<String,String> awEmail() {
        return super.attributeWrapper(awtEmail);
    }
    public @Nullable String tryGetEmail() {
        return awEmail().tryGetValue(ctx);
    }
    public boolean hasEmail() {
        return awEmail().tryGetValue(ctx) != null;
    }
    public @NonNull String getEmail() {
        return awEmail().getValue(ctx);
    }
    protected @NonNull GoogleJwtPayloadWrapper setEmail(@Nullable String value) {
        awEmail().setValue(ctx,value);
        return this;
    }

    protected final static AttributeWrapperType<String,String> awtPicture = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.picture),JavaTypes.string);
    protected final static Type<String> wtPicture = JavaTypes.string;
    protected final Attribute<String> aPicture() {
        return super.<String>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.picture));
    }
    protected final AttributeWrapper<String,String> awPicture() {
        return super.attributeWrapper(awtPicture);
    }
    public @Nullable String tryGetPicture() {
        return awPicture().tryGetValue(ctx);
    }
    public boolean hasPicture() {
        return awPicture().tryGetValue(ctx) != null;
    }
    public @NonNull String getPicture() {
        return awPicture().getValue(ctx);
    }
    protected @NonNull GoogleJwtPayloadWrapper setPicture(@Nullable String value) {
        awPicture().setValue(ctx,value);
        return this;
    }

    /**
     * hd is used as given, as both the attribute name and the text key.
     */
    protected final static AttributeWrapperType<String,String> awtHd = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.hd),JavaTypes.string);
    protected final static Type<String> wtHd = JavaTypes.string;
    protected final Attribute<String> aHd() {
        return super.<String>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.hd));
    }
    protected final AttributeWrapper<String,String> awHd() {
        return super.attributeWrapper(awtHd);
    }
    public @Nullable String tryGetHd() {
        return awHd().tryGetValue(ctx);
    }
    public boolean hasHd() {
        return awHd().tryGetValue(ctx) != null;
    }
    public @NonNull String getHd() {
        return awHd().getValue(ctx);
    }
    protected @NonNull GoogleJwtPayloadWrapper setHd(@Nullable String value) {
        awHd().setValue(ctx,value);
        return this;
    }

    /**
     * The value type is boxed Boolean, so there are three states: a stored false makes
     * hasEmailVerified return true while getEmailVerified returns false, and only a null value
     * makes tryGetEmailVerified return null and hasEmailVerified return false.
     */
    protected final static AttributeWrapperType<Boolean,Boolean> awtEmailVerified = 
            new AttributeWrapperType<>(CommonUtil.asNonNull(GoogleJwtPayloadType.type.emailVerified),JavaTypes.bool);
    protected final static Type<Boolean> wtEmailVerified = JavaTypes.bool;
    protected final Attribute<Boolean> aEmailVerified() {
        return super.<Boolean>attribute(CommonUtil.asNonNull(GoogleJwtPayloadType.type.emailVerified));
    }
    protected final AttributeWrapper<Boolean,Boolean> awEmailVerified() {
        return super.attributeWrapper(awtEmailVerified);
    }
    public @Nullable Boolean tryGetEmailVerified() {
        return awEmailVerified().tryGetValue(ctx);
    }
    public boolean hasEmailVerified() {
        return awEmailVerified().tryGetValue(ctx) != null;
    }
    public @NonNull Boolean getEmailVerified() {
        return awEmailVerified().getValue(ctx);
    }
    protected @NonNull GoogleJwtPayloadWrapper setEmailVerified(@Nullable Boolean value) {
        awEmailVerified().setValue(ctx,value);
        return this;
    }

}
