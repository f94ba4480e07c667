/*
 * Marks an XML serializer that handles a single attribute, registered as a subtype of
 * XmlSerializer.type, and exposes the XmlAttribute facet that describes it.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface XmlAttributeSerializer extends XmlSerializer {
    public static final @NonNull Type<XmlAttributeSerializer> type = SimpleJavaType.
            builder(XmlAttributeSerializer.class,XmlSerializer.type).
            register();

    public @NonNull XmlAttribute metaData();
}
