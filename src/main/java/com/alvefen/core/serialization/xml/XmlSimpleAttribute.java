/*
 * Implements the XML attribute facet for a single attribute value and plugs it into the building
 * of attribute types. Each static support factory returns an AttributeBuilder. When the attribute
 * type is built, that builder settles the XML name and value type, creates the facet and calls
 * build. build stores the facet, adds the XML name as a lookup key and registers a conversion from
 * an attribute to an XmlSimpleAttributeSerializer, which later reads the name and value type back
 * from this facet.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.serialization.ObjectSerPrimitiveTypes;
import com.alvefen.core.serialization.json.JsonAttributeSequence;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.TypedValue;

import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlSimpleAttribute implements XmlAttribute,Facet,Debuggable {
    @ClassType
    public static final SimpleJavaType<XmlSimpleAttribute> type
            = SimpleJavaType.
            builder(XmlSimpleAttribute.class,XmlAttribute.type).
            declaration(XmlSimpleAttribute.class,"type").
            register();

    protected final @NonNull AttributeType<?> attrType;
    protected final @NonNull JsonAttributeSequence seq;
    protected final @NonNull TypedValue<MultiPartName> xmlName;
    /**
     * A null value means the attribute's own value type is used for XML; xmlType resolves this
     * each time it is called.
     */
    protected final @Nullable Type<?> xmlValueType;

    XmlSimpleAttribute(@NonNull AttributeType<?> attrType,@NonNull JsonAttributeSequence seq,@NonNull MultiPartName xmlName, @Nullable Type<?> xmlValueType) {
        this.attrType = attrType;
        this.seq = seq;
        // Stored as a typed value of XmlSerializer.xmlName, so the same object can be added as the
        // attribute's typed key in build and compared in equals.
        this.xmlName = new TypedValue.ImmutableTypeValue<>(XmlSerializer.xmlName,xmlName);
        this.xmlValueType = xmlValueType;
    }

    @Override
    public @NonNull Type<? extends XmlSimpleAttribute> type() {
        return type;
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(getClass()).append(xmlName.value()).append(seq).append(xmlValueType).toString();
    }

    /**
     * Equality and hash depend only on the XML name, so two facets with the same name count as
     * equal even when their sequence or value type differ.
     */
    @Override
    public int hashCode() {
        return xmlName.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof XmlSimpleAttribute bObj)
            return xmlName.equals(bObj.xmlName);
        return false;
    }

    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
        out.println(toString());
    }

    @Override public @NonNull MultiPartName xmlName() {
        return xmlName.value();
    }

    @Override public @NonNull JsonAttributeSequence sequence() {
        return seq;
    }

    @Override public @NonNull Type<?> xmlType() {
        if (xmlValueType != null)
            return xmlValueType;
        return attrType.attributeValueType();
    }

    /**
     * Must run while the attribute type is being built. It puts the facet among the attribute
     * facets and adds the XML name as a typed key, which is what the by-name lookups in
     * XmlAttribute search. It also registers a converter, so an attribute of this type can become
     * an XmlSimpleAttributeSerializer, seen either as that type or as XmlSerializer.type.
     */
    protected void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
        builder.attrFacets().putDeep(this);
        builder.addTypedKey(xmlName);
        builder.convertsTo(
                (c,a,v) -> new XmlSimpleAttributeSerializer(c,v,this),
                XmlSimpleAttributeSerializer.type,XmlSerializer.type);
    }

    /**
     * header and body are shorthands for support with that sequence, the attribute's short name as
     * the XML name and the default value type.
     */
    public static @NonNull AttributeBuilder header() {
        return support(JsonAttributeSequence.header);
    }

    public static @NonNull AttributeBuilder body() {
        return support(JsonAttributeSequence.body);
    }

    public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence seq) {
        return support(seq,null,null);
    }

    public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence seq,@NonNull MultiPartName xmlName) {
        return support(seq,xmlName,null);
    }

    public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence seq,@Nullable Type<?> xmlValueType) {
        return support(seq,null,xmlValueType);
    }

    public static @NonNull AttributeBuilder support(@NonNull JsonAttributeSequence seq,@Nullable MultiPartName xmlName,@Nullable Type<?> xmlValueType) {
        return new AttributeBuilder() {
            @Override
            public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
                MultiPartName xmlNameValue;
                // Without an explicit name, the XML name is built from the attribute type's short
                // name alone.
                if (xmlName != null) {
                    xmlNameValue = xmlName;
                } else {
                    xmlNameValue = new MultiPartName(builder.typeBeingBuilt().multiPartName().shortName());
                }
                final @Nullable Type<?> javaValueType;
                // Without an explicit value type, an attribute whose value class is Date or a
                // subclass of it uses ObjectSerPrimitiveTypes.timestamp. Any other class keeps
                // null, so xmlType falls back to the attribute's value type.
                if (xmlValueType == null) {
                    var attrValueType = builder.typeBeingBuilt().attributeValueType();
                    var attrValueClass = attrValueType.javaClass();
                    if (Date.class.isAssignableFrom(attrValueClass))
                        javaValueType = ObjectSerPrimitiveTypes.timestamp;
                    else
                        javaValueType = null;
                } else {
                    javaValueType = xmlValueType;
                }
                var facet = new XmlSimpleAttribute(builder.typeBeingBuilt(),seq,xmlNameValue,javaValueType);
                facet.build(builder);
            }
        };
    }
}
