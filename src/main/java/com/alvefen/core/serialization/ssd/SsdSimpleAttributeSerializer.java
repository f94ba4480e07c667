/*
 * Serializer for one attribute in ssd form. It is built by the conversion that
 * SsdSimpleAttribute.support registers and carries that attribute's facet. Reading and writing
 * come from SimpleAttributeSerializer, which receives the ssd name as a one-part MultiPartName and
 * the optional value type. The type is also registered under the extra key AttributeSsdSerializer.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.SimpleAttributeSerializer;
import com.alvefen.core.serialization.ssd.writer.SsdWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@ContextualizedType
public class SsdSimpleAttributeSerializer
extends SimpleAttributeSerializer<SsdObjectReader,SsdWriter>
implements SsdSerializer,Typed<SimpleJavaType<? extends SsdSimpleAttributeSerializer>> {
    public static final @NonNull SimpleJavaType<SsdSimpleAttributeSerializer> type =
        SimpleJavaType.builder(SsdSimpleAttributeSerializer.class,SsdSerializer.type)
            .addKeys("AttributeSsdSerializer")
            .register();
    
    /**
     * The facet instance is shared by all serializers created for the same attribute type.
     */
    private final @NonNull SsdSimpleAttribute meta;
    
    public SsdSimpleAttributeSerializer(
            @NonNull ActorContext ctx,
            @NonNull Attribute<?> attribute,
            @NonNull SsdSimpleAttribute meta,
            @NonNull String name,
            @Nullable Type<?> serValueType) {
        // The name becomes a single-part MultiPartName, and a null serValueType is passed on
        // unchanged.
        super(ctx, attribute, new MultiPartName(name), serValueType,SsdSerializer.type);
        this.meta = meta;
    }
    
    @Override public @NonNull SimpleJavaType<? extends SsdSimpleAttributeSerializer> type() {return type; }

    /**
     * Overridden only to narrow the reader type to SsdObjectReader; parsing itself is the
     * superclass's.
     */
    @Override
    public void parseContent(@NonNull SsdObjectReader reader) throws IOException {
        super.parseContent(reader);
    }

    @Override
    public void generateSubContent(@NonNull SsdWriter writer) {
        super.generateContent(writer);
    }

    @Override
    public void generateContent(@NonNull SsdWriter writer) {
        super.generateContent(writer);
    }
}
