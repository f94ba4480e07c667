/*
 * Binds the generic object serializer to XML readers and writers. generateXml and parseXml are
 * entry points with XML names that only pass through to generateContent and parseContent.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectSerializer;
import com.alvefen.core.serialization.xml.writer.XmlWriter;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeWithPayload;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface XmlSerializer
        extends ObjectSerializer<XmlObjectReader,XmlWriter> {
    /**
     * The type of the XML-name keys that attributes and entities are looked up by: a name type
     * tagged with the xmlName payload.
     */
    public static final Type<MultiPartName> xmlName = new TypeWithPayload<MultiPartName>(Types.name,"xmlName");
    public static final @NonNull Type<XmlSerializer> type  = SimpleJavaType.
            builder(XmlSerializer.class).
            register();

    public default void generateXml(@NonNull XmlWriter writer) {
        generateContent(writer);
    }

    public default void parseXml(@NonNull XmlObjectReader reader) throws IOException {
        parseContent(reader);
    }

}
