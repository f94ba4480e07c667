/*
 * Immutable record of where an ssd reader is: a source name plus the line and column copied from
 * an SsdPosition at construction. Because the two ints are copied, later changes to the position
 * object do not alter this location.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ObjectReaderLocation;
import com.alvefen.core.serialization.ssd.reader.SsdPosition;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdReaderLocation implements ObjectReaderLocation {
    public static final @NonNull SimpleJavaType<SsdReaderLocation> type =
                SimpleJavaType.builder(SsdReaderLocation.class,ObjectReaderLocation.type)
                .register();
    
    private final @NonNull MultiPartName name;
    private final @NonNegative int colNo;
    private final @NonNegative int lineNo;

    /**
     * Package-private, so locations can be built only from inside this package.
     */
    SsdReaderLocation(@NonNull MultiPartName name,@NonNull SsdPosition location) {
        this.name = name;
        this.colNo = location.colNo();
        this.lineNo = location.lineNo();
    }
    
    @Override
    public @NonNull Type<? extends SsdReaderLocation> type() { return type; }

    @Override
    public @NonNull MultiPartName name() { return name; }

    @Override
    public @NonNegative int lineNo() { return lineNo; }

    @Override
    public @NonNegative int colNo() { return colNo; }

    @Override
    public @NonNull String toString() {
        return name.fullName(".")+"@"+lineNo+"."+colNo;
    }
}
