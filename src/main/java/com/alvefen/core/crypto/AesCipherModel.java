/*
 * Describes an AES cipher setting as a catalog entity whose attributes are a label, a provider
 * name, a cipher algorithm string and an AES secret key. The entity type is created first, and
 * each attribute field then adds itself through the type's builder. The static block registers the
 * type only after all four attribute fields are set, because static initializers run in textual
 * order.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.InitialValue;
import com.alvefen.core.entity.facets.NotNull;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSerializerLabel;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.type.Types;

import javax.crypto.SecretKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public class AesCipherModel {
	
	/**
	 * Gets JSON and SSD simple-entity support, and is handed out while still being built so the
	 * attribute fields below can add to it.
	 */
	public static final @NonNull EntityType entityType=
			SystemCatalog.model.builder()
			.addEntity(AesCipherModel.class)
			.declaration(AesCipherModel.class, "entityType")
			.include(JsonSimpleEntity.support())
			.include(SsdSimpleEntity.support())
			.typeBeingBuilt();
			
	public static final AttributeType<MultiPartName> label=
			entityType.builder()
			.addAttribute("label", Types.name, 20200123)
			.include(SsdSerializerLabel.support())
			.done();
	
	public static final AttributeType<String> provider=
			entityType.builder()
			.addAttribute("provider", Types.string, 20220128)
			.include(SsdSimpleAttribute.support())
			.done();
	
	/**
	 * Starts as "AES/CBC/PKCS5Padding" and may not be null; its value type is the key-algorithm
	 * string type from CryptoTypes.
	 */
	public static final AttributeType<String> algorithm=
			entityType.builder()
			.addAttribute("algorithm", CryptoTypes.keyAlgorithm, 20200123)
			.include(InitialValue.support("AES/CBC/PKCS5Padding"))
			.include(NotNull.support())
			.include(SsdSimpleAttribute.support())
			.done();
	
	/**
	 * Uses the AES key type, which reads raw bytes or unpadded base64url strings into a
	 * SecretKeySpec.
	 */
	public static final AttributeType<SecretKey> secretKey=
			entityType.builder()
			.addAttribute("secretKey", CryptoTypes.aesSecretKey, 20200123)
			.include(NotNull.support())
			.include(SsdSimpleAttribute.support())
			.done();
	
	static {
		// Must stay below the attribute fields, or the type would be registered before any
		// attribute is added.
		entityType.builder().register();
	}
}
