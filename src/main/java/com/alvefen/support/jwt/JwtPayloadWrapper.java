/*
 * Wraps a JWT claims-set entity of JwtPayloadType and exposes its registered claims as typed Java
 * values, so callers read issuer, subject, audience, times, token id and authorized party without
 * handling attributes directly. The wrapped entity is the only store of state: every accessor
 * resolves an AttributeWrapperType bound to one attribute of JwtPayloadType and passes the
 * wrapper's ActorContext. Each claim follows the same pattern of raw attribute accessor, attribute
 * wrapper, nullable tryGet, has, non-null get and protected chaining setter. The static type
 * registers two-way conversion between the entity type and this wrapper, and toTextEntity exposes
 * a text facet of the same entity.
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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A wrapper class for a {@link JwtPayloadType} JWT payload (claims set) object that provides
 * easy-of-use access to the claims, without requiring callers to need to interact with Entity API
 * objects.
 *
 */
public class JwtPayloadWrapper extends EntityWrapper
		implements TextNature.TextEntityNature {
	
	
	private static final @NonNull String entityTypeDigest = "d4f6a300b20a607739db62b58cf659e2572f13189415f2a699f9741e7f1fe8c1";

	/**
	 * Converting from a JwtPayloadType entity wraps it through the two-argument constructor, and
	 * converting back returns the wrapped entity via toEntity, so a round trip gives back the same
	 * entity object.
	 */
	public static final @NonNull
	JavaType<@NonNull JwtPayloadWrapper> type =
		JavaType.forClass(JwtPayloadWrapper.class)
		.convertsFrom(JwtPayloadType.type, (c,v) -> new JwtPayloadWrapper(c,v))
		.convertsTo(JwtPayloadType.type, (c,v) -> v.toEntity());


	/**
	 * Builds a fresh, empty payload entity from JwtPayloadType; claims are then filled through the
	 * protected setters, so this path serves subclasses and same-package code.
	 */
	protected JwtPayloadWrapper(@NonNull ActorContext ctx) {
		super(ctx,JwtPayloadType.type.instantiate());
		
	}

	/**
	 * The type check is an assert, so it only runs when assertions are enabled; in normal runs any
	 * entity passed here is accepted as is.
	 */
	protected JwtPayloadWrapper(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx,entity);
		assert JwtPayloadType.type.isAssignableFrom(entity.type());
	}

	/**
	 * The class keeps no instance fields of its own and resolves each claim wrapper on demand, so
	 * reset and complete add nothing beyond the superclass.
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
	public @NonNull Entity toEntity() {
		return entity;
	}
	
	
	/**
	 * Gives a text view backed by the same entity: the facet is created on first call and then
	 * reused, so text readers and this wrapper see the same claims.
	 */
	@Override
	public @NonNull TextEntity toTextEntity() {
		return entity.getOrCreateFacet(TextEntityType.facetKey);
	}
	
	
	
	
	//Issuer
	protected final static AttributeWrapperType<String,String> awtIssuer =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.issuer), JavaTypes.string);
	/**
	 * Java type of the issuer value as callers see it, matching the value type given to awtIssuer.
	 */
	protected final static Type<String> wtIssuer = JavaTypes.string;
	
	/**
	 * Raw attribute of the issuer claim, for subclasses that need attribute-level access instead
	 * of converted values.
	 */
	protected final @NonNull Attribute<String> aIssuer() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.issuer));
	}
	
	/**
	 * Resolves the wrapper for awtIssuer against this entity on every call; each issuer getter and
	 * the setter go through it.
	 */
	protected final @NonNull AttributeWrapper<String, String> awIssuer() {
		return super.attributeWrapper(awtIssuer);
	}
	

	/**
	 * Returns null when the payload has no issuer.
	 */
	public @Nullable String tryGetIssuer() {
		return awIssuer().tryGetValue(ctx);
	}
	
	
	/**
	 * Presence is judged by the same tryGetValue call as tryGetIssuer, so the two always agree.
	 */
	public boolean hasIssuer() {
		return awIssuer().tryGetValue(ctx) != null;
	}
	
	/**
	 * Declared non-null, so call hasIssuer first or use tryGetIssuer when a token may omit the
	 * issuer.
	 */
	public @NonNull String getIssuer() {
		return awIssuer().getValue(ctx);
	}
	
	/**
	 * Accepts null, and returns this so several claims can be set in one chained expression; being
	 * protected, only subclasses and this package can change claims.
	 */
	protected @NonNull JwtPayloadWrapper setIssuer(@Nullable String value) {
		awIssuer().setValue(ctx,value);
		return this;
	}
	
	
	
	
	//Subject
	protected final static AttributeWrapperType<String,String> awtSubject =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.subject), JavaTypes.string);
	/**
	 * Subject repeats the issuer pattern with the subject attribute of JwtPayloadType.
	 */
	protected final static Type<String> wtSubject = JavaTypes.string;
	
	protected final @NonNull Attribute<String> aSubject() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.subject));
	}
	
	protected final @NonNull AttributeWrapper<String, String> awSubject() {
		return super.attributeWrapper(awtSubject);
	}
	

	public @Nullable String tryGetSubject() {
		return awSubject().tryGetValue(ctx);
	}
	
	
	public boolean hasSubject() {
		return awSubject().tryGetValue(ctx) != null;
	}
	
	/**
	 * Declared non-null; use hasSubject or tryGetSubject for tokens that may lack a subject.
	 */
	public @NonNull String getSubject() {
		return awSubject().getValue(ctx);
	}
	
	protected @NonNull JwtPayloadWrapper setSubject(@Nullable String value) {
		awSubject().setValue(ctx,value);
		return this;
	}
	

	
	
	//Audience
	protected final static AttributeWrapperType<String,String> awtAudience =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.audience), JavaTypes.string);
	/**
	 * Audience is mapped to a single String here, so every audience accessor reads and writes one
	 * string value.
	 */
	protected final static Type<String> wtAudience = JavaTypes.string;
	
	protected final @NonNull Attribute<String> aAudience() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.audience));
	}
	
	protected final @NonNull AttributeWrapper<String, String> awAudience() {
		return super.attributeWrapper(awtAudience);
	}
	

	public @Nullable String tryGetAudience() {
		return awAudience().tryGetValue(ctx);
	}
	
	
	public boolean hasAudience() {
		return awAudience().tryGetValue(ctx) != null;
	}
	
	public @NonNull String getAudience() {
		return awAudience().getValue(ctx);
	}
	
	protected @NonNull JwtPayloadWrapper setAudience(@Nullable String value) {
		awAudience().setValue(ctx,value);
		return this;
	}
	

	
	//Issued At
	protected final static AttributeWrapperType<JwtTime, JwtTime> awtIssuedAt =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.issuedAt), JwtTime.type);
	/**
	 * Time claims convert through JwtTime.type, which reads int64 or decimal seconds and floors
	 * fractional decimals to whole seconds.
	 */
	protected final static Type<JwtTime> wtIssuedAt = JwtTime.type;
	
	protected final @NonNull Attribute<JwtTime> aIssuedAt() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.issuedAt));
	}
	
	protected final @NonNull AttributeWrapper<JwtTime, JwtTime> awIssuedAt() {
		return super.attributeWrapper(awtIssuedAt);
	}
	

	/**
	 * Returns null when the payload has no issued-at time.
	 */
	public @Nullable JwtTime tryGetIssuedAt() {
		return awIssuedAt().tryGetValue(ctx);
	}
	
	
	public boolean hasIssuedAt() {
		return awIssuedAt().tryGetValue(ctx) != null;
	}
	
	/**
	 * Declared non-null; check hasIssuedAt first for tokens that may omit it.
	 */
	public @NonNull JwtTime getIssuedAt() {
		return awIssuedAt().getValue(ctx);
	}
	
	protected @NonNull JwtPayloadWrapper setIssuedAt(@Nullable JwtTime value) {
		awIssuedAt().setValue(ctx,value);
		return this;
	}
	
	
	
	
	//Not Before
	protected final static AttributeWrapperType<JwtTime, JwtTime> awtNotBefore =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.notBefore), JwtTime.type);
	/**
	 * Same JwtTime conversion as issued-at, applied to the not-before attribute.
	 */
	protected final static Type<JwtTime> wtNotBefore = JwtTime.type;
	
	protected final @NonNull Attribute<JwtTime> aNotBefore() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.notBefore));
	}
	
	protected final @NonNull AttributeWrapper<JwtTime, JwtTime> awNotBefore() {
		return super.attributeWrapper(awtNotBefore);
	}
	

	public @Nullable JwtTime tryGetNotBefore() {
		return awNotBefore().tryGetValue(ctx);
	}
	
	
	public boolean hasNotBefore() {
		return awNotBefore().tryGetValue(ctx) != null;
	}
	
	/**
	 * Only returns the stored time; comparing it with a moment is left to JwtTime.isAfter or
	 * isBefore.
	 */
	public @NonNull JwtTime getNotBefore() {
		return awNotBefore().getValue(ctx);
	}
	
	protected @NonNull JwtPayloadWrapper setNotBefore(@Nullable JwtTime value) {
		awNotBefore().setValue(ctx,value);
		return this;
	}
	

	
	
	//Expiration Time
	protected final static AttributeWrapperType<JwtTime, JwtTime> awtExpirationTime =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.expirationTime), JwtTime.type);
	/**
	 * Same JwtTime conversion, applied to the expiration attribute.
	 */
	protected final static Type<JwtTime> wtExpirationTime = JwtTime.type;
	
	protected final @NonNull Attribute<JwtTime> aExpirationTime() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.expirationTime));
	}
	
	protected final @NonNull AttributeWrapper<JwtTime, JwtTime> awExpirationTime() {
		return super.attributeWrapper(awtExpirationTime);
	}
	

	public @Nullable JwtTime tryGetExpirationTime() {
		return awExpirationTime().tryGetValue(ctx);
	}
	
	
	public boolean hasExpirationTime() {
		return awExpirationTime().tryGetValue(ctx) != null;
	}
	
	/**
	 * Returns the stored expiry only and checks nothing against the clock; use JwtTime.isBefore or
	 * isAfter for that.
	 */
	public @NonNull JwtTime getExpirationTime() {
		return awExpirationTime().getValue(ctx);
	}
	
	protected @NonNull JwtPayloadWrapper setExpirationTime(@Nullable JwtTime value) {
		awExpirationTime().setValue(ctx,value);
		return this;
	}
	
	
	
	
	//JwtId
	protected final static AttributeWrapperType<String,String> awtJwtId =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.jwtId), JavaTypes.string);
	/**
	 * Token id is kept as a plain String with the same accessor pattern as issuer.
	 */
	protected final static Type<String> wtJwtId = JavaTypes.string;
	
	protected final @NonNull Attribute<String> aJwtId() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.jwtId));
	}
	
	protected final @NonNull AttributeWrapper<String, String> awJwtId() {
		return super.attributeWrapper(awtJwtId);
	}
	

	public @Nullable String tryGetJwtId() {
		return awJwtId().tryGetValue(ctx);
	}
	
	
	public boolean hasJwtId() {
		return awJwtId().tryGetValue(ctx) != null;
	}
	
	public @NonNull String getJwtId() {
		return awJwtId().getValue(ctx);
	}
	
	protected @NonNull JwtPayloadWrapper setJwtId(@Nullable String value) {
		awJwtId().setValue(ctx,value);
		return this;
	}
	
	
	
	
	//Authorized Party
	protected final static AttributeWrapperType<String,String> awtAuthorizedParty =
			new AttributeWrapperType<>(CommonUtil.asNonNull(JwtPayloadType.type.authorizedParty), JavaTypes.string);
	/**
	 * Authorized party is kept as a plain String with the same accessor pattern as issuer.
	 */
	protected final static Type<String> wtAuthorizedParty = JavaTypes.string;
	
	protected final @NonNull Attribute<String> aAuthorizedParty() {
		return super.attribute(CommonUtil.asNonNull(JwtPayloadType.type.authorizedParty));
	}
	
	protected final @NonNull AttributeWrapper<String, String> awAuthorizedParty() {
		return super.attributeWrapper(awtAuthorizedParty);
	}
	

	public @Nullable String tryGetAuthorizedParty() {
		return awAuthorizedParty().tryGetValue(ctx);
	}
	
	
	public boolean hasAuthorizedParty() {
		return awAuthorizedParty().tryGetValue(ctx) != null;
	}
	
	public @NonNull String getAuthorizedParty() {
		return awAuthorizedParty().getValue(ctx);
	}
	
	/**
	 * Like the other setters, accepts null and returns this for chaining.
	 */
	protected @NonNull JwtPayloadWrapper setAuthorizedParty(@Nullable String value) {
		awAuthorizedParty().setValue(ctx,value);
		return this;
	}
	
	
}
