/*
 * Declares the facet that gives an attribute type its XML form: an XML name, a place in the
 * attribute sequence and the type its value takes in XML. The static helpers either read the facet
 * straight from an attribute type or first find the attribute inside an entity type by its XML
 * name. That name is wrapped as a typed value of XmlSerializer.xmlName, so the lookup matches the
 * typed key that XmlSimpleAttribute adds when it builds the attribute.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.json.JsonAttributeSequence;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The XML Attribute facet
 *
 * Defines the XML representation of an attribute.
 *
 */
public interface XmlAttribute extends Facet {
    @ClassType
    public static final SimpleJavaType<XmlAttribute> type = SimpleJavaType.
            builder(XmlAttribute.class).
            declaration(XmlAttribute.class,"type").
            register();

    public @NonNull MultiPartName xmlName();
    public @NonNull JsonAttributeSequence sequence();
    public @NonNull Type<?> xmlType();

    public static @Nullable XmlAttribute tryGetXmlFacet(@NonNull AttributeType<?> attrType) {
        return attrType.tryGetFacet(type);
    }

    public static @NonNull XmlAttribute getXmlFacet(@NonNull AttributeType<?> attrType) {
        return attrType.getFacet(type);
    }

    /**
     * Returns null when the entity type has no attribute under this XML name; otherwise it returns
     * whatever the single-argument tryGetXmlFacet gives for that attribute.
     */
    public static @Nullable XmlAttribute tryGetXmlFacet(@NonNull EntityType entityType, @NonNull MultiPartName xmlName) {
        var attrType = entityType.tryGetAttributeModel(new TypedValue.ImmutableTypeValue<>(XmlSerializer.xmlName,xmlName));
        return attrType != null ? tryGetXmlFacet(attrType) : null;
    }

    public static @NonNull XmlAttribute getXmlFacet(@NonNull EntityType entityType, @NonNull MultiPartName xmlName) {
        var attrType = entityType.getAttributeModel(new TypedValue.ImmutableTypeValue<>(XmlSerializer.xmlName,xmlName));
        return getXmlFacet(attrType);
    }
}
