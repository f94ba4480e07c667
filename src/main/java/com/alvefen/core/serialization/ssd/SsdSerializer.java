/*
 * Serializer interface that ties the generic object serializer to the ssd reader and writer. It
 * also holds the key type used to find ssd elements by name. parseSsd is a default entry point
 * that only forwards to parseContent, so implementers supply parseContent.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.serialization.ObjectSerializer;
import com.alvefen.core.serialization.ssd.writer.SsdWriter;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeWithPayload;
import com.alvefen.core.type.Types;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SsdSerializer
extends ObjectSerializer<SsdObjectReader,SsdWriter>{
    /** Key type used to look up attributes and entities by their ssd element name.
     */
    public static final @NonNull Type<String> elementNameType = new TypeWithPayload<>(Types.string,"ssdName");
    public static final @NonNull Type<SsdSerializer> type = 
            SimpleJavaType.builder(SsdSerializer.class).declaration(SsdSerializer.class, "type").register();

    default void parseSsd(@NonNull SsdObjectReader reader) throws IOException {
        parseContent(reader);
    }
}
