/*
 * Writes and parses one attribute value as XML by reusing SimpleAttributeSerializer. It supplies
 * the XML parts: the name and the optional value type from its XmlSimpleAttribute facet, and the
 * mapping to XML primitive types.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.annotation.ClassType;
import com.alvefen.annotation.ContextualizedType;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.serialization.SimpleAttributeSerializer;
import com.alvefen.core.serialization.xml.writer.XmlWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

@ContextualizedType
public class XmlSimpleAttributeSerializer
        extends SimpleAttributeSerializer<XmlObjectReader,XmlWriter>
        implements XmlAttributeSerializer {

    @ClassType
    public static final SimpleJavaType<XmlSimpleAttributeSerializer> type = SimpleJavaType.
            builder(XmlSimpleAttributeSerializer.class,XmlAttributeSerializer.type,XmlSerializer.type).
            register();

    private final @NonNull XmlSimpleAttribute meta;

    XmlSimpleAttributeSerializer(@NonNull ActorContext ctx, @NonNull Attribute<?> attribute, @NonNull XmlSimpleAttribute meta) {
        // The facet's value type may be null, and the superclass receives it as it is.
        super(ctx,attribute,meta.xmlName.value(),meta.xmlValueType,XmlSerializer.type);
        this.meta = meta;
    }

    @Override public @NonNull XmlAttribute metaData() {
        return meta;
    }

    /**
     * Sub-content is written in the same way as full content, through the superclass's
     * generateContent.
     */
    @Override public void generateSubContent(@NonNull XmlWriter writer) {
        super.generateContent(writer);
    }

    @Override
    public void generateContent(@NonNull XmlWriter writer) {
        super.generateContent(writer);
    }

    @Override
    public void parseContent(@NonNull XmlObjectReader reader) throws IOException {
        super.parseContent(reader);
    }

    @Override
    protected @NonNull Type<?> primitiveType(@NonNull Type<?> valueType) {
        return XmlPrimitiveTypes.bestPrimitiveTypeFor(ctx,valueType);
    }
}
