/*
 * Declares the entity type behind RsaCipher and its four attributes, label, provider, publicKey
 * and privateKey, each with SSD support (label through the label serializer, the others as simple
 * attributes), and the type itself also supports JSON. Static initializers run in textual order,
 * so every attribute is added to the builder before the static block registers the type, and a new
 * attribute has to be declared above that block. privateKey carries the NotNull facet and is typed
 * as the CRT form of an RSA private key.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.NotNull;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSerializerLabel;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.type.Types;

import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RsaCipherModel {

	public static final @NonNull EntityType entityType = SystemCatalog.model
			.builder().addEntity(RsaCipherModel.class)
			.declaration(RsaCipherModel.class, "entityType")
			.include(SsdSimpleEntity.support())
			.include(JsonSimpleEntity.support()).typeBeingBuilt();


	public static final @NonNull AttributeType<MultiPartName> label = entityType
			.builder().addAttribute("label", Types.name, 20200123)
			.include(SsdSerializerLabel.support()).done();

	public static final AttributeType<String> provider = entityType.builder()
			.addAttribute("provider", Types.string, 20220128)
			.include(SsdSimpleAttribute.support()).done();

	public static final @NonNull AttributeType<RSAPublicKey> publicKey = entityType
			.builder().addAttribute("publicKey", CryptoTypes.rsaPublicKey,
					20200123)
			.include(SsdSimpleAttribute.support()).done();

	public static final @NonNull AttributeType<RSAPrivateCrtKey> privateKey = entityType
			.builder().addAttribute("privateKey", CryptoTypes.rsaPrivateCrtKey,
					20200123)
			.include(NotNull.support()).include(SsdSimpleAttribute.support())
			.done();

	static {
		entityType.builder().register();
	}
}
