/*
 * Attribute wrapper that, when run as an SsdInitializer, sets its attribute to the reader's base
 * name. support() returns one shared AttributeBuilder. That builder registers a conversion from an
 * attribute to this wrapper under both this type and SsdInitializer.type, so asking an attribute
 * for an initializer yields one.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeBuilder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

@ContextualizedType
public class SsdSerializerLabel extends AttributeWrapper
implements Typed<SimpleJavaType<SsdSerializerLabel>>,SsdInitializer {
    @ClassType
    public static final SimpleJavaType<SsdSerializerLabel> type =
        SimpleJavaType.builder(SsdSerializerLabel.class,SsdInitializer.type)
        .declaration(SsdSerializerLabel.class, "type")
        .register();
    
    public SsdSerializerLabel(@NonNull ActorContext ctx,@NonNull Attribute<?> attribute) {
        super(ctx,attribute);
    }
    
    @Override public SimpleJavaType<SsdSerializerLabel> type() {return type; }

    @Override
    public void initialize(@NonNull SsdObjectReader reader) throws TypeConversionException {
        // Stores the base name exactly as returned, including null. SsdShortKey, by contrast,
        // stores only the short name. setValue on the attribute decides whether the value is
        // accepted, and may raise TypeConversionException.
        attribute.setValue(ctx, reader.baseName());
    }

    /**
     * A single static instance, shared by every attribute type that calls support(); it holds no
     * state of its own.
     */
    private static @NonNull AttributeBuilder initializer = new AttributeBuilder() {
        @Override
        public void build(AttributeType<?>.@NonNull AttributeTypeBuilderSpi builder) {
            builder.convertsTo((c,k,v)->new SsdSerializerLabel(c, v),SsdSerializerLabel.type,SsdInitializer.type);
        }};
    
    public static @NonNull AttributeBuilder support() {
        return initializer;
    }
}
