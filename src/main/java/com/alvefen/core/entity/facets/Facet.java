package com.alvefen.core.entity.facets;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An interface that attributes can use to indicate specific properties of
 * themselves, for example, StringSizeContaint is placed on a Attribute<String> indicates
 * that value must be between min and max characters to be considered vallid
 */
public interface Facet extends Typed<Type<? extends Facet>> {
    /**
     * Shared registered type for all facets; each concrete facet passes it as the parent when it
     * builds its own registered type.
     */
    @NonNull SimpleJavaType<Facet> type = SimpleJavaType.builder(Facet.class)
        .declaration(Facet.class,"type")
        .register();

    /**
     * Each facet reports its own registered type, which tryGetFacet uses to find it on an
     * attribute.
     */
    @Override
    @NonNull Type<? extends Facet> type();
}
