/*
 * Unchecked exception raised when code tries to change a read-only map, recording which operation
 * was tried and the argument it received, such as a key, a key-value pair or a whole map.
 */
package com.alvefen.core.util.map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class InvalidModificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public static enum MapOperation {
        put,
        putAll,
        remove,
        clear;
    }
    
    public final @NonNull MapOperation op;
    public final @Nullable Object value;
    
    public InvalidModificationException(@NonNull MapOperation op, @Nullable Object value) {
        this.op = op;
        this.value = value;
    }
}
