/*
 * Marks an XML serializer that handles a whole entity, registered as a subtype of
 * XmlSerializer.type, and exposes the XmlEntity facet it works from.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface XmlEntitySerializer extends XmlSerializer {
    public static final @NonNull Type<XmlEntitySerializer> type = SimpleJavaType.
            builder(XmlEntitySerializer.class,XmlSerializer.type).
            register();

    public @NonNull XmlEntity metaData();
}
