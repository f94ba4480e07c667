/*
 * Hook for objects that set a value from the SsdObjectReader in use; SsdSerializerLabel and
 * SsdShortKey implement it by storing the reader's base name into their attribute.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SsdInitializer {
    @ClassType
    public static final @NonNull Type<SsdInitializer> type = 
        SimpleJavaType.builder(SsdInitializer.class).declaration(SsdInitializer.class, "type").register();
    
    public void initialize(@NonNull SsdObjectReader reader) throws TypeConversionException;
}
