package com.alvefen.core.entity;

import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.type.TypeFacet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Facet held by an AttributeType&lt;A&gt;. VF is the facet an Attribute of that type gets from
 * toValueFacet, looked up with Attribute.tryGetOrCreateFacet.
 */
public abstract class AttributeTypeFacet<A extends @Nullable Object, VF extends @Nullable Object>
		extends TypeFacet<AttributeType<A>, Attribute<A>, VF> {

	@Override
	public abstract @NonNull AttributeFacetKey<A, ?, VF> facetKey();
}
