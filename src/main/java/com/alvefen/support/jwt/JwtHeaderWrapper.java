/*
 * Wraps one JWT header entity and exposes its five header fields (JWT type, content type,
 * signature algorithm, key id and JSON web key) as typed properties. Each field pairs a
 * JwtHeaderType attribute with a Java value type in an AttributeWrapperType. An aw… accessor
 * resolves that pair on the wrapped entity, and the public tryGet/has/get methods and the
 * protected setters all go through it, passing the shared ActorContext. The static `type`
 * registers two-way conversion with JwtHeaderType, so the type machinery can turn a header entity
 * into this wrapper and back.
 */
package com.alvefen.support.jwt;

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
import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * Holds the ActorContext and the wrapped entity through EntityWrapper. The converters in `type`
 * use the (ctx, entity) constructor in one direction and toEntity() in the other, so a round trip
 * keeps the same entity object.
 */
public class JwtHeaderWrapper
        extends EntityWrapper 
        implements TextNature.TextEntityNature{
	/* digest: 16e00c319e851b0d26b742144dfa341c34c24a3308cba42edcd2ba1a16e7d4b0 */

    private static final @NonNull @UnknownKeyFor @Initialized String entityTypeDigest="16e00c319e851b0d26b742144dfa341c34c24a3308cba42edcd2ba1a16e7d4b0";


    /******************************************************************************
     * JavaType now so that this class supports all the necessary type machinery  *
     ******************************************************************************/
    
    @SuppressWarnings({"null","unchecked","rawtypes"})
    public final static @NonNull @UnknownKeyFor @Initialized JavaType<@UnknownKeyFor @NonNull @Initialized JwtHeaderWrapper> type =
        (JavaType) JavaType.forClass(JwtHeaderWrapper.class)
            .convertsFrom(JwtHeaderType.type,(c,v)->new JwtHeaderWrapper(c,v))
            .convertsTo(JwtHeaderType.type,(c,v)->v.toEntity());   
    
    
    /********************************************************************
     * Attribute wrapper definitions                                    * 
     ********************************************************************/
    
    protected final static@NonNull@UnknownKeyFor@Initialized AttributeWrapperType<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        >
        awtJwtType = new AttributeWrapperType<>(CommonUtil.asNonNull(JwtHeaderType.type.jwtType),JavaTypes.string);
    
    /**
     * Java-side value type of the jwtType field; it is the same JavaTypes.string given as the
     * second argument of awtJwtType.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtJwtType=JavaTypes.string;
    
    
    /**
     * Pairs the contentType attribute of JwtHeaderType with a String value. awContentType()
     * resolves this pair against the wrapped entity on every access.
     */
    protected final static@NonNull@UnknownKeyFor@Initialized AttributeWrapperType<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        >
        awtContentType = new AttributeWrapperType<>(CommonUtil.asNonNull(JwtHeaderType.type.contentType),JavaTypes.string);
    
    /**
     * Value type of the content type field, matching the second argument of awtContentType.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtContentType=JavaTypes.string;
    
    
    /**
     * Unlike the other header fields, the algorithm uses JwsSignatureAlgorithm.type as its value
     * type, so its accessors return JwsSignatureAlgorithm objects rather than raw strings.
     */
    protected final static@NonNull@UnknownKeyFor@Initialized AttributeWrapperType<
            @UnknownKeyFor@NonNull@Initialized JwsSignatureAlgorithm,
            @UnknownKeyFor@NonNull@Initialized JwsSignatureAlgorithm
        >
        awtAlgorithm = new AttributeWrapperType<>(CommonUtil.asNonNull(JwtHeaderType.type.algorithm),JwsSignatureAlgorithm.type);
    
    /**
     * Value type of the algorithm field, the same JwsSignatureAlgorithm.type that awtAlgorithm
     * pairs with the attribute.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized JwsSignatureAlgorithm> wtAlgorithm=JwsSignatureAlgorithm.type;
    
    
    /**
     * Pairs the keyId attribute with a String value for the key id accessors.
     */
    protected final static@NonNull@UnknownKeyFor@Initialized AttributeWrapperType<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        >
        awtKeyId = new AttributeWrapperType<>(CommonUtil.asNonNull(JwtHeaderType.type.keyId),JavaTypes.string);
    
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtKeyId=JavaTypes.string;
    
    
    /**
     * Pairs the jsonWebKey attribute with a String value, so the key is exposed as a single string
     * rather than as a structured object.
     */
    protected final static@NonNull@UnknownKeyFor@Initialized AttributeWrapperType<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        >
        awtJsonWebKey = new AttributeWrapperType<>(CommonUtil.asNonNull(JwtHeaderType.type.jsonWebKey),JavaTypes.string);
    
    /**
     * Value type of the JSON web key field, matching awtJsonWebKey.
     */
    protected static final @NonNull @UnknownKeyFor @Initialized Type<@UnknownKeyFor @NonNull @Initialized String> wtJsonWebKey=JavaTypes.string;
    

    /******************************************************************************
     * Entity constructor, initializer and delegate methods                       *
     ******************************************************************************/

    protected JwtHeaderWrapper(@NonNull@UnknownKeyFor@Initialized ActorContext ctx){
        // Creates a new entity of JwtHeaderType for this wrapper instead of wrapping an existing
        // one.
        super(ctx,JwtHeaderType.type.instantiate());
    }
    
    protected JwtHeaderWrapper(@NonNull@UnknownKeyFor@Initialized ActorContext ctx,@NonNull@UnknownKeyFor@Initialized Entity entity){
        super(ctx,entity);
        // Accepts JwtHeaderType or any type assignable to it. The check runs only when JVM
        // assertions are enabled, so without -ea an entity of another type is not rejected here.
        assert JwtHeaderType.type.isAssignableFrom(entity.type());
    }

    @Override protected void reset() {super.reset();}
    @Override protected void complete(){super.complete();}

    /**
     * Returns the wrapped entity itself, so values written through the setters are seen by anyone
     * holding the entity.
     */
    @Override public @NonNull@UnknownKeyFor@Initialized Entity toEntity() {return entity;}
    /**
     * Returns the text facet of the wrapped entity under TextEntityType.facetKey. Text reading and
     * printing of the header work through this facet.
     */
    @Override public @NonNull@UnknownKeyFor@Initialized TextEntity toTextEntity() {return entity.getOrCreateFacet(TextEntityType.facetKey);}


    
    
    
    /********************************************************************
     * Entity accessor definitions                                      * 
     ********************************************************************/

    protected final @NonNull@UnknownKeyFor@Initialized Attribute<
            @UnknownKeyFor@NonNull@Initialized String
        > aJwtType() {return super.attribute(CommonUtil.asNonNull(JwtHeaderType.type.jwtType));}
    
    /**
     * Every JWT type accessor below calls this, so the attribute wrapper is looked up on each
     * access rather than stored in a field.
     */
    protected final @NonNull@UnknownKeyFor@Initialized AttributeWrapper<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        > awJwtType() {return super.attributeWrapper(awtJwtType);}
    
    /**
     * Returns null when the JWT type is not present.
     */
    public @Nullable @UnknownKeyFor @Initialized String tryGetJwtType() {return awJwtType().tryGetValue(ctx);}
    /**
     * Uses the same tryGetValue lookup as tryGetJwtType, so it returns true exactly when
     * tryGetJwtType() would return non-null.
     */
    public @UnknownKeyFor @NonNull@Initialized boolean hasJwtType() {return awJwtType().tryGetValue(ctx)!=null;} 

    /**
     * Non-null variant. What happens when the value is absent is decided by
     * AttributeWrapper.getValue, so callers that are unsure should use tryGetJwtType() or
     * hasJwtType() first.
     */
    public @NonNull @UnknownKeyFor @Initialized String getJwtType() {return awJwtType().getValue(ctx);}
    
    /**
     * Protected, so the public surface can read the header but not change it. Passing null is
     * allowed by the signature. Returns this so several setters can be chained.
     */
    protected @NonNull@UnknownKeyFor@Initialized JwtHeaderWrapper setJwtType(@Nullable@UnknownKeyFor@Initialized String value) {awJwtType().setValue(ctx,value);return this;}

    
    protected final @NonNull@UnknownKeyFor@Initialized Attribute<
            @UnknownKeyFor@NonNull@Initialized String
        > aContentType() {return super.attribute(CommonUtil.asNonNull(JwtHeaderType.type.contentType));}
    
    /**
     * Every content type accessor resolves the attribute wrapper through this method.
     */
    protected final @NonNull@UnknownKeyFor@Initialized AttributeWrapper<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        > awContentType() {return super.attributeWrapper(awtContentType);}
    
    public @Nullable @UnknownKeyFor @Initialized String tryGetContentType() {return awContentType().tryGetValue(ctx);}
    /**
     * True exactly when tryGetContentType() is non-null.
     */
    public @UnknownKeyFor @NonNull@Initialized boolean hasContentType() {return awContentType().tryGetValue(ctx)!=null;} 

    /**
     * Callers that need to handle an absent value should use tryGetContentType() instead.
     */
    public @NonNull @UnknownKeyFor @Initialized String getContentType() {return awContentType().getValue(ctx);}
    
    /**
     * Protected setter that accepts null and returns this for chaining, like the other header
     * setters.
     */
    protected @NonNull@UnknownKeyFor@Initialized JwtHeaderWrapper setContentType(@Nullable@UnknownKeyFor@Initialized String value) {awContentType().setValue(ctx,value);return this;}

    
    protected final @NonNull@UnknownKeyFor@Initialized Attribute<
            @UnknownKeyFor@NonNull@Initialized JwsSignatureAlgorithm
        > aAlgorithm() {return super.attribute(CommonUtil.asNonNull(JwtHeaderType.type.algorithm));}
    
    /**
     * Resolves the algorithm pair, so the values go through JwsSignatureAlgorithm.type.
     */
    protected final @NonNull@UnknownKeyFor@Initialized AttributeWrapper<
            @UnknownKeyFor@NonNull@Initialized JwsSignatureAlgorithm,
            @UnknownKeyFor@NonNull@Initialized JwsSignatureAlgorithm
        > awAlgorithm() {return super.attributeWrapper(awtAlgorithm);}
    
    /**
     * Returns null when no algorithm is set on the header.
     */
    public @Nullable @UnknownKeyFor @Initialized JwsSignatureAlgorithm tryGetAlgorithm() {return awAlgorithm().tryGetValue(ctx);}
    public @UnknownKeyFor @NonNull@Initialized boolean hasAlgorithm() {return awAlgorithm().tryGetValue(ctx)!=null;} 

    /**
     * Non-null algorithm getter; absence is handled by AttributeWrapper.getValue.
     */
    public @NonNull @UnknownKeyFor @Initialized JwsSignatureAlgorithm getAlgorithm() {return awAlgorithm().getValue(ctx);}
    
    /**
     * Takes a JwsSignatureAlgorithm rather than a string. It accepts null and returns this for
     * chaining.
     */
    protected @NonNull@UnknownKeyFor@Initialized JwtHeaderWrapper setAlgorithm(@Nullable@UnknownKeyFor@Initialized JwsSignatureAlgorithm value) {awAlgorithm().setValue(ctx,value);return this;}

    
    protected final @NonNull@UnknownKeyFor@Initialized Attribute<
            @UnknownKeyFor@NonNull@Initialized String
        > aKeyId() {return super.attribute(CommonUtil.asNonNull(JwtHeaderType.type.keyId));}
    
    /**
     * Every key id accessor resolves the attribute wrapper through this method.
     */
    protected final @NonNull@UnknownKeyFor@Initialized AttributeWrapper<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        > awKeyId() {return super.attributeWrapper(awtKeyId);}
    
    public @Nullable @UnknownKeyFor @Initialized String tryGetKeyId() {return awKeyId().tryGetValue(ctx);}
    /**
     * True exactly when tryGetKeyId() is non-null.
     */
    public @UnknownKeyFor @NonNull@Initialized boolean hasKeyId() {return awKeyId().tryGetValue(ctx)!=null;} 

    /**
     * Non-null key id getter; use tryGetKeyId() when the id may be missing.
     */
    public @NonNull @UnknownKeyFor @Initialized String getKeyId() {return awKeyId().getValue(ctx);}
    
    /**
     * Protected setter that accepts null and returns this for chaining.
     */
    protected @NonNull@UnknownKeyFor@Initialized JwtHeaderWrapper setKeyId(@Nullable@UnknownKeyFor@Initialized String value) {awKeyId().setValue(ctx,value);return this;}

    
    protected final @NonNull@UnknownKeyFor@Initialized Attribute<
            @UnknownKeyFor@NonNull@Initialized String
        > aJsonWebKey() {return super.attribute(CommonUtil.asNonNull(JwtHeaderType.type.jsonWebKey));}
    
    /**
     * Every JSON web key accessor resolves the attribute wrapper through this method.
     */
    protected final @NonNull@UnknownKeyFor@Initialized AttributeWrapper<
            @UnknownKeyFor@NonNull@Initialized String,
            @UnknownKeyFor@NonNull@Initialized String
        > awJsonWebKey() {return super.attributeWrapper(awtJsonWebKey);}
    
    public @Nullable @UnknownKeyFor @Initialized String tryGetJsonWebKey() {return awJsonWebKey().tryGetValue(ctx);}
    /**
     * True exactly when tryGetJsonWebKey() is non-null.
     */
    public @UnknownKeyFor @NonNull@Initialized boolean hasJsonWebKey() {return awJsonWebKey().tryGetValue(ctx)!=null;} 

    /**
     * Non-null getter for the key string; use tryGetJsonWebKey() when it may be absent.
     */
    public @NonNull @UnknownKeyFor @Initialized String getJsonWebKey() {return awJsonWebKey().getValue(ctx);}
    
    /**
     * Protected setter for the key string, accepting null and returning this for chaining.
     */
    protected @NonNull@UnknownKeyFor@Initialized JwtHeaderWrapper setJsonWebKey(@Nullable@UnknownKeyFor@Initialized String value) {awJsonWebKey().setValue(ctx,value);return this;}

    
}
