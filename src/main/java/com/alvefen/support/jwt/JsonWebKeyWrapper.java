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

import java.math.BigInteger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * Typed view over an entity of JsonWebKeyType. Every value lives in the wrapped entity and is read
 * and written through ctx. Setters are protected, so only subclasses can fill a key, while other
 * callers can only read it.
 */
public class JsonWebKeyWrapper
		extends EntityWrapper
		implements TextNature.TextEntityNature {
	private static final @NonNull String entityTypeDigest = "5a791255f8596f73c03f8da62121235ab82ef07d03d4be5022666d5388116cf9";

	/**
	 * Converts both ways. It builds a wrapper from a JsonWebKeyType entity, and converts back by
	 * returning toEntity(), the entity this wrapper was built on.
	 */
	@SuppressWarnings("unused")
	public static final @NonNull JavaType<JsonWebKeyWrapper> type
			= JavaType.forClass(JsonWebKeyWrapper.class)
					.convertsFrom(JsonWebKeyType.type, (c, v) -> new JsonWebKeyWrapper(c, v))
					.convertsTo(JsonWebKeyType.type, (c, v) -> v.toEntity());

	/**
	 * Each attribute has a pair of fields. The awt field binds the JsonWebKeyType attribute to its
	 * Java value type, and the wt field names that same value type. If one of them changes, keep
	 * both in step.
	 */
	protected static final @NonNull AttributeWrapperType<String,String> awtKeyId
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.keyId), JavaTypes.string);
	protected static final @NonNull Type<String> wtKeyId
			= JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtKeyType
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.keyType), JavaTypes.string);
	protected static final @NonNull Type<String> wtKeyType
			= JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtUse
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.use), JavaTypes.string);
	protected static final @NonNull Type<String> wtUse
			= JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<JwsSignatureAlgorithm,JwsSignatureAlgorithm> awtAlgorithm
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.algorithm), JwsSignatureAlgorithm.type);
	protected static final @NonNull Type<JwsSignatureAlgorithm> wtAlgorithm
			= JwsSignatureAlgorithm.type;

	protected static final @NonNull AttributeWrapperType<String,String> awtOperations
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.operations), JavaTypes.string);
	protected static final @NonNull Type<String> wtOperations
			= JavaTypes.string;

	protected static final @NonNull AttributeWrapperType<String,String> awtX509Url
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.x509Url), JavaTypes.string);
	protected static final @NonNull Type<String> wtX509Url
			= JavaTypes.string;

	/**
	 * Modulus and public exponent are typed as BigInteger, so callers get numbers rather than the
	 * stored text.
	 */
	protected static final @NonNull AttributeWrapperType<BigInteger,BigInteger> awtRsaPubKeyModulus
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.rsaPubKeyModulus), JavaTypes.bigInteger);
	protected static final @NonNull Type<BigInteger> wtRsaPubKeyModulus
			= JavaTypes.bigInteger;

	protected static final @NonNull AttributeWrapperType<BigInteger,BigInteger> awtRsaPubKeyExponent
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.rsaPubKeyExponent), JavaTypes.bigInteger);
	protected static final @NonNull Type<BigInteger> wtRsaPubKeyExponent
			= JavaTypes.bigInteger;

	/**
	 * The private exponent is typed as String here, unlike the public parts, so callers receive
	 * the string value as stored.
	 */
	protected static final @NonNull AttributeWrapperType<String,String> awtRsaPrivKeyExponent
			= new AttributeWrapperType<>(asNonNull(JsonWebKeyType.type.rsaPrivKeyExponent), JavaTypes.string);
	protected static final @NonNull Type<String> wtRsaPrivKeyExponent
			= JavaTypes.string;

	/**
	 * Starts from a fresh entity obtained from JsonWebKeyType.instantiate().
	 */
	protected JsonWebKeyWrapper(@NonNull ActorContext ctx) {
		super(ctx, JsonWebKeyType.type.instantiate());
	}

	protected JsonWebKeyWrapper(@NonNull ActorContext ctx,@NonNull Entity entity) {
		super(ctx,entity);
		// The entity must be a JsonWebKeyType or a subtype. This is checked only when assertions
		// are enabled, so without them any entity is accepted here.
		assert JsonWebKeyType.type.isAssignableFrom(entity.type());
	}

	@Override
	protected void reset() {
		super.reset();
	}

	@Override
	protected void complete() {
		super.complete();
	}

	@Override
	public @NonNull
	Entity toEntity() {
		return entity;
	}

	@Override
	public @NonNull
	TextEntity toTextEntity() {
		// The text view is a facet of the same wrapped entity, so changes made through this
		// wrapper show up in it.
		return entity.getOrCreateFacet(TextEntityType.facetKey);
	}

	/**
	* The identifier of this key.
	*/
	protected final @NonNull
	Attribute<String> aKeyId() {
		return super.attribute(asNonNull(JsonWebKeyType.type.keyId));
	}

	/**
	* The identifier of this key.
	*/
	protected final @NonNull
	AttributeWrapper<String,String> awKeyId() {
		return super.attributeWrapper(awtKeyId);
	}

	/**
	* The identifier of this key.
	*/
	public @Nullable String tryGetKeyId() {
		// Returns null when the key id is absent. Every tryGet method in this class follows the
		// same rule.
		return awKeyId().tryGetValue(ctx);
	}

	/**
	* The identifier of this key.
	*/
	public @UnknownKeyFor @NonNull boolean hasKeyId() {
		// This is the same test as tryGetKeyId() != null, so a key id set to null reads as absent.
		// Every has method here works this way.
		return awKeyId().tryGetValue(ctx) != null;
	}

	/**
	* The identifier of this key.
	*/
	public @NonNull String getKeyId() {
		// Use this only where the key id is required; the behaviour when it is absent comes from
		// AttributeWrapper.getValue.
		return awKeyId().getValue(ctx);
	}

	/**
	* The identifier of this key.
	*/
	protected @NonNull JsonWebKeyWrapper setKeyId(@Nullable String value) {
		// Null is accepted, and hasKeyId() then reports the key id as absent. Returns this so that
		// setters can be chained.
		awKeyId().setValue(ctx,value);
		return this;
	}

	/**
	 * Raw attribute access, bypassing the String conversion done by awtKeyType.
	 */
	protected final @NonNull
	Attribute<String> aKeyType() {
		return super.attribute(asNonNull(JsonWebKeyType.type.keyType));
	}

	/**
	* The family of cryptographic algorithms used with this key.
	*/
	protected final @NonNull
	AttributeWrapper<String,String> awKeyType() {
		return super.attributeWrapper(awtKeyType);
	}

	/**
	* The family of cryptographic algorithms used with this key.
	*/
	public @Nullable String tryGetKeyType() {
		return awKeyType().tryGetValue(ctx);
	}

	/**
	* The family of cryptographic algorithms used with this key.
	*/
	public @UnknownKeyFor @NonNull boolean hasKeyType() {
		return awKeyType().tryGetValue(ctx) != null;
	}

	/**
	* The family of cryptographic algorithms used with this key.
	*/
	public @NonNull String getKeyType() {
		return awKeyType().getValue(ctx);
	}

	/**
	* The family of cryptographic algorithms used with this key.
	*/
	protected @NonNull JsonWebKeyWrapper setKeyType(@Nullable String value) {
		awKeyType().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<String> aUse() {
		return super.attribute(asNonNull(JsonWebKeyType.type.use));
	}

	/**
	* How the key was meant to be used; sig represents the signature.
	*/
	protected final @NonNull
	AttributeWrapper<String,String> awUse() {
		return super.attributeWrapper(awtUse);
	}

	/**
	* How the key was meant to be used; sig represents the signature.
	*/
	public @Nullable String tryGetUse() {
		return awUse().tryGetValue(ctx);
	}

	/**
	* How the key was meant to be used; sig represents the signature.
	*/
	public @UnknownKeyFor @NonNull boolean hasUse() {
		return awUse().tryGetValue(ctx) != null;
	}

	/**
	* How the key was meant to be used; sig represents the signature.
	*/
	public @NonNull String getUse() {
		return awUse().getValue(ctx);
	}

	/**
	* How the key was meant to be used; sig represents the signature.
	*/
	protected @NonNull JsonWebKeyWrapper setUse(@Nullable String value) {
		awUse().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<JwsSignatureAlgorithm> aAlgorithm() {
		// The stored value is converted to a JwsSignatureAlgorithm through
		// JwsSignatureAlgorithm.type. A name that is not a StandardAlgorithm therefore fails on
		// conversion rather than being kept as text.
		return super.attribute(asNonNull(JsonWebKeyType.type.algorithm));
	}

	/**
	* Use this key to identify the algorithm used to secure the JWS.
	*/
	protected final @NonNull
	AttributeWrapper<JwsSignatureAlgorithm,JwsSignatureAlgorithm> awAlgorithm() {
		return super.attributeWrapper(awtAlgorithm);
	}

	/**
	* Use this key to identify the algorithm used to secure the JWS.
	*/
	public @Nullable JwsSignatureAlgorithm tryGetAlgorithm() {
		return awAlgorithm().tryGetValue(ctx);
	}

	/**
	* Use this key to identify the algorithm used to secure the JWS.
	*/
	public @UnknownKeyFor @NonNull boolean hasAlgorithm() {
		return awAlgorithm().tryGetValue(ctx) != null;
	}

	/**
	* Use this key to identify the algorithm used to secure the JWS.
	*/
	public @NonNull JwsSignatureAlgorithm getAlgorithm() {
		return awAlgorithm().getValue(ctx);
	}

	/**
	* Use this key to identify the algorithm used to secure the JWS.
	*/
	protected @NonNull JsonWebKeyWrapper setAlgorithm(@Nullable JwsSignatureAlgorithm value) {
		awAlgorithm().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<String> aOperations() {
		return super.attribute(asNonNull(JsonWebKeyType.type.operations));
	}

	/**
	* The operation(s) for which the key is intended to be used.
	*/
	protected final @NonNull
	AttributeWrapper<String,String> awOperations() {
		return super.attributeWrapper(awtOperations);
	}

	/**
	* The operation(s) for which the key is intended to be used.
	*/
	public @Nullable String tryGetOperations() {
		// Operations are held as a single string, not as a list.
		return awOperations().tryGetValue(ctx);
	}

	/**
	* The operation(s) for which the key is intended to be used.
	*/
	public @UnknownKeyFor @NonNull boolean hasOperations() {
		return awOperations().tryGetValue(ctx) != null;
	}

	/**
	* The operation(s) for which the key is intended to be used.
	*/
	public @NonNull String getOperations() {
		return awOperations().getValue(ctx);
	}

	/**
	* The operation(s) for which the key is intended to be used.
	*/
	protected @NonNull JsonWebKeyWrapper setOperations(@Nullable String value) {
		awOperations().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<String> aX509Url() {
		return super.attribute(asNonNull(JsonWebKeyType.type.x509Url));
	}

	/**
	* Use this to access the certificate.
	*/
	protected final @NonNull
	AttributeWrapper<String,String> awX509Url() {
		return super.attributeWrapper(awtX509Url);
	}

	/**
	* Use this to access the certificate.
	*/
	public @Nullable String tryGetX509Url() {
		return awX509Url().tryGetValue(ctx);
	}

	/**
	* Use this to access the certificate.
	*/
	public @UnknownKeyFor @NonNull boolean hasX509Url() {
		return awX509Url().tryGetValue(ctx) != null;
	}

	/**
	* Use this to access the certificate.
	*/
	public @NonNull String getX509Url() {
		return awX509Url().getValue(ctx);
	}

	/**
	* Use this to access the certificate.
	*/
	protected @NonNull JsonWebKeyWrapper setX509Url(@Nullable String value) {
		awX509Url().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<BigInteger> aRsaPubKeyModulus() {
		return super.attribute(asNonNull(JsonWebKeyType.type.rsaPubKeyModulus));
	}

	/**
	* The modulus for the public key.
	*/
	protected final @NonNull
	AttributeWrapper<BigInteger,BigInteger> awRsaPubKeyModulus() {
		return super.attributeWrapper(awtRsaPubKeyModulus);
	}

	/**
	* The modulus for the public key.
	*/
	public @Nullable BigInteger tryGetRsaPubKeyModulus() {
		return awRsaPubKeyModulus().tryGetValue(ctx);
	}

	/**
	* The modulus for the public key.
	*/
	public @UnknownKeyFor @NonNull boolean hasRsaPubKeyModulus() {
		return awRsaPubKeyModulus().tryGetValue(ctx) != null;
	}

	/**
	* The modulus for the public key.
	*/
	public @NonNull BigInteger getRsaPubKeyModulus() {
		return awRsaPubKeyModulus().getValue(ctx);
	}

	/**
	* The modulus for the public key.
	*/
	protected @NonNull JsonWebKeyWrapper setRsaPubKeyModulus(@Nullable BigInteger value) {
		awRsaPubKeyModulus().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<BigInteger> aRsaPubKeyExponent() {
		return super.attribute(asNonNull(JsonWebKeyType.type.rsaPubKeyExponent));
	}

	/**
	* The exponent for the public key.
	*/
	protected final @NonNull
	AttributeWrapper<BigInteger,BigInteger> awRsaPubKeyExponent() {
		return super.attributeWrapper(awtRsaPubKeyExponent);
	}

	/**
	* The exponent for the public key.
	*/
	public @Nullable BigInteger tryGetRsaPubKeyExponent() {
		return awRsaPubKeyExponent().tryGetValue(ctx);
	}

	/**
	* The exponent for the public key.
	*/
	public @UnknownKeyFor @NonNull boolean hasRsaPubKeyExponent() {
		return awRsaPubKeyExponent().tryGetValue(ctx) != null;
	}

	/**
	* The exponent for the public key.
	*/
	public @NonNull BigInteger getRsaPubKeyExponent() {
		return awRsaPubKeyExponent().getValue(ctx);
	}

	/**
	* The exponent for the public key.
	*/
	protected @NonNull JsonWebKeyWrapper setRsaPubKeyExponent(@Nullable BigInteger value) {
		awRsaPubKeyExponent().setValue(ctx,value);
		return this;
	}

	protected final @NonNull
	Attribute<String> aRsaPrivKeyExponent() {
		return super.attribute(asNonNull(JsonWebKeyType.type.rsaPrivKeyExponent));
	}

	/**
	* The exponent for the private key.
	*/
	protected final @NonNull
	AttributeWrapper<String,String> awRsaPrivKeyExponent() {
		return super.attributeWrapper(awtRsaPrivKeyExponent);
	}

	/**
	* The exponent for the private key.
	*/
	public @Nullable String tryGetRsaPrivKeyExponent() {
		return awRsaPrivKeyExponent().tryGetValue(ctx);
	}

	/**
	* The exponent for the private key.
	*/
	public @UnknownKeyFor @NonNull boolean hasRsaPrivKeyExponent() {
		return awRsaPrivKeyExponent().tryGetValue(ctx) != null;
	}

	/**
	* The exponent for the private key.
	*/
	public @NonNull String getRsaPrivKeyExponent() {
		return awRsaPrivKeyExponent().getValue(ctx);
	}

	/**
	* The exponent for the private key.
	*/
	protected @NonNull JsonWebKeyWrapper setRsaPrivKeyExponent(@Nullable String value) {
		awRsaPrivKeyExponent().setValue(ctx,value);
		return this;
	}


}
