/*
 * Facet that gives an attribute type an ssd name and an optional value type, together with the
 * builders that attach it. Each support overload ends in the three-argument form. Its
 * AttributeBuilder, applied to an attribute type under construction, picks the name and registers
 * it as an elementNameType key so SsdAttribute lookups by name find the attribute. It also stores
 * the facet and adds a conversion to SsdSimpleAttributeSerializer.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdSimpleAttribute implements SsdAttribute {
    @ClassType
    public static final SimpleJavaType<SsdSimpleAttribute> type =
        SimpleJavaType.builder(SsdSimpleAttribute.class,SsdAttribute.type).register();

    private final @NonNull AttributeType<?> attrType;
    private final @NonNull String ssdName;
    private final @Nullable Type<?> ssdValueType;
    
    SsdSimpleAttribute(
            @NonNull AttributeType<?> attrType,
            @NonNull String ssdName,
            @Nullable Type<?> ssdValueType) {
        this.attrType = attrType;
        this.ssdName = ssdName;
        this.ssdValueType = ssdValueType;
    }
    
    @Override public @NonNull Type<? extends SsdSimpleAttribute> type() {return type; }
    @Override public @NonNull String ssdName() {return ssdName;}
    @Override public @Nullable Type<?> ssdType() {return ssdValueType;}

    @Override
    public @NonNull String toString() {
        return "SsdAttribute["+ssdName+"]";
    }
    
    public static @NonNull AttributeBuilder support() {
        return support(null,null);
    }

    public static @NonNull AttributeBuilder support(@NonNull String ssdName) {
        return support(ssdName,null);
    }
    
    public static @NonNull AttributeBuilder support(
            @Nullable String ssdName, 
            @Nullable Type<?> ssdValueType) {
        return new AttributeBuilder() {
            @Override public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
                // Without an explicit name, the short name of the attribute type being built is
                // used, so support() and support(null,null) behave the same.
                final @NonNull String name;
                if (ssdName != null)
                    name = ssdName;
                else
                    name = builder.typeBeingBuilt().multiPartName().shortName();
                
                // One facet instance is created per build call and captured by the conversion
                // lambda, so every serializer made for this attribute type shares it.
                @NonNull SsdSimpleAttribute meta = new SsdSimpleAttribute(builder.typeBeingBuilt(),name,ssdValueType);
                // Uses the same elementNameType and name as SsdAttribute.tryGetSsdFacet, so a
                // lookup by that name on the owning entity type finds this attribute.
                builder.addTypedKey(new TypedValue.ImmutableTypeValue(SsdSerializer.elementNameType, name));
                builder.attrFacets().putDeep(meta);
                // The conversion is registered under both the concrete serializer type and
                // SsdSerializer.type, and passes along the chosen name and value type rather than
                // deriving them again.
                builder.convertsTo(
                        (c,k,v)->new SsdSimpleAttributeSerializer(c,v,meta,name,ssdValueType),
                            SsdSimpleAttributeSerializer.type,SsdSerializer.type);
            }
        };
    }
}
