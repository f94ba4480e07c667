/*
 * Defines type-system types for ASN.1 object classes, each tied to a tag number. builder creates
 * the type with Asn1Object.type among its compatible types and adds the tag, wrapped in tagType,
 * as a lookup key. typeForTag and tryTypeForTag then find a type by that tag through the catalog's
 * type system. The system key of each type comes from its base class, while the tag serves only as
 * an extra key.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.entity.code.ClassFileBuilder;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.NamedType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeWithTypeBuilder;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.TypedValue;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Asn1Type<T extends @NonNull Asn1Object>
		extends TypeWithTypeBuilder<T> {
	/**
	 * Tag numbers are wrapped in this named int32 type to form the keys that builder adds and the
	 * typeForTag methods query.
	 */
	static public final @NonNull Type<@NonNull Integer> tagType
			= NamedType.builder(CryptoTypes.CatalogHolder.catalog.typeSystem(),Types.int32,MultiPartName.valueOf(CryptoTypes.class).append("tag"))
			.register();
	
	private final @NonNull int tag;
	
	/**
	 * Uses typeWithKey, unlike tryTypeForTag, which uses tryTypeWithKey and can return null when
	 * no type has the tag.
	 */
	static public @NonNull Asn1Type<?> typeForTag(int tag) {
		return Asn1Type.class.cast(CryptoTypes.catalog.typeSystem().typeWithKey(TypedValue.of(tagType, tag)));
	}
	
	static public @Nullable Asn1Type<?> tryTypeForTag(@NonNull Asn1ITag id) {
		// id.tag() is cast to int so the key matches the int keys that builder adds.
		return Asn1Type.class.cast(CryptoTypes.catalog.typeSystem().tryTypeWithKey(TypedValue.of(tagType, (int) id.tag())));
	}
	
	static public  @NonNull Asn1Type<?> typeForTag(@NonNull Asn1ITag id) {
		return Asn1Type.class.cast(CryptoTypes.catalog.typeSystem().typeWithKey(TypedValue.of(tagType, (int) id.tag())));
	}
	
	private Asn1Type(@NonNull Class<T> baseClass,int tag,@NonNull List<Type<? super T>> compatibleTypes) {
		// The system key is derived from the base class alone, not from the tag.
		super(CryptoTypes.CatalogHolder.catalog.typeSystem(),SystemKey.valueOf(SystemKeyDomain.saRawKey, Asn1Type.class, baseClass),baseClass,compatibleTypes);
		this.tag = tag;
	}
	
	public int tag() {
		return tag;
	}
	
	@Override
	public @NonNull String toString() {
		return javaClass.getSimpleName();
	}
	
	class Asn1TypeBuilder
			extends TypeBuilder<Asn1Type<T>,Asn1TypeBuilder> {
		private Asn1TypeBuilder() {
			super();
			// Checks with the enclosing type that building is still allowed before any keys are
			// added.
			Asn1Type.this.assertOkayToBuild();
		}
	}

	/**
	 * Example: builder(Asn1Sequence.class,0x10,ChainProcessor.type) combines Asn1Object.type with
	 * ChainProcessor.type as compatible types and adds the key (tagType, 16) to the returned
	 * builder.
	 */
	@SafeVarargs
	static public <T extends Asn1Object> Asn1Type<T>.@NonNull Asn1TypeBuilder builder(@NonNull Class<T> baseClass,
			@NonNull int tag, @NonNull Type<? super T>... superTypes) {
		@NonNull TypedValue<Integer> id = TypedValue.of(tagType, tag);
		@NonNull Asn1Type<T> type = new Asn1Type<>(baseClass, tag, append(Collections.singletonList(Asn1Object.type), superTypes));
		Asn1Type<T>.@NonNull Asn1TypeBuilder builder = type.new Asn1TypeBuilder();
		builder.addKeys(id);
		return builder;
	}

	@Override
	public @NonNull String javaDeclaration(@Nullable ClassFileBuilder builder) {
		// The import keeps the simple name valid in generated source; without a builder, only the
		// name is returned.
		if (builder != null)
			builder.addImport(javaClass);
		return javaClass.getSimpleName();
	}
}
