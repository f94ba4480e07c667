/*
 * Declares the facet that describes an entity type in XML: its XML name and the XML facets of its
 * attributes. The static helpers read the facet from an entity type, or first find the entity type
 * in a catalog by its XML name. That name is wrapped as a typed value of XmlSerializer.xmlName, so
 * the search is keyed by the XML name type rather than by a plain name.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.CatalogType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface XmlEntity extends Facet {
    @ClassType
    public static final SimpleJavaType<XmlEntity> type = SimpleJavaType.
            builder(XmlEntity.class).
            declaration(XmlEntity.class,"type").
            register();

    public @NonNull MultiPartName xmlName();
    public @NonNull Iterable<XmlAttribute> attributes();

    public static @Nullable XmlEntity tryGetXmlFacet(@NonNull EntityType entityType) {
        return entityType.tryGetFacet(type);
    }

    public static @NonNull XmlEntity getXmlFacet(@NonNull EntityType entityType) {
        return entityType.getFacet(type);
    }

    /**
     * Returns null when the catalog has no entity under this XML name; the get variant below
     * leaves that missing case to getEntityModel.
     */
    public static @Nullable XmlEntity tryGetXmlFacet(@NonNull CatalogType catalog, @NonNull MultiPartName xmlName) {
        EntityType entityType = catalog.tryGetEntityModel(new TypedValue.ImmutableTypeValue<>(XmlSerializer.xmlName,xmlName));
        return entityType != null ? tryGetXmlFacet(entityType) : null;
    }

    public static @NonNull XmlEntity getXmlFacet(@NonNull CatalogType catalog, @NonNull MultiPartName xmlName) {
        EntityType entityType = catalog.getEntityModel(new TypedValue.ImmutableTypeValue<>(XmlSerializer.xmlName,xmlName));
        return getXmlFacet(entityType);
    }
}
