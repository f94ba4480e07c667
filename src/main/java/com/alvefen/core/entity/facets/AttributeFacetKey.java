/*
 * Narrows TypeFacetKey to attributes: the owner type is fixed to AttributeType<A>, the instance
 * type to Attribute<A>, and the type facet must be an AttributeTypeFacet over the same A and VF,
 * so a mismatched facet type fails to compile. Both constructors only forward their arguments to
 * the superclass.
 */
package com.alvefen.core.entity.facets;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeFacet;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacetKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class AttributeFacetKey<A extends @Nullable Object,TF extends AttributeTypeFacet<A, VF>, VF extends @Nullable Object>
		extends TypeFacetKey<AttributeType<A>,Attribute<A>,TF,VF> {
	public AttributeFacetKey(@NonNull Type<TF> typeFacetType, @Nullable Type<VF> attrFacetType,
			@Nullable TypeFacetSupplier<AttributeType<A>,Attribute<A>,TF> typeFacetSupplier) {
		super(typeFacetType, attrFacetType, typeFacetSupplier);
	}

	/**
	 * Like the constructor above, but also passes an existing key of any parameterization to the
	 * superclass as its first argument, where its use is decided.
	 */
	public AttributeFacetKey(@NonNull TypeFacetKey<?,?,?,?> reuseOrdinal,
	                         @NonNull Type<TF> typeFacetType, @Nullable Type<VF> attrFacetType,
	                         @Nullable TypeFacetSupplier<AttributeType<A>,Attribute<A>,
			                         TF> typeFacetSupplier) {
		super(reuseOrdinal, typeFacetType, attrFacetType, typeFacetSupplier);
	}
}
