/*
 * Computes a value lazily from a wrapped supplier on the first get, returns that same value on
 * every later get, and drops the supplier after use.
 */
package com.alvefen.core.util;

import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ImmutableSupplier<T> implements Supplier<T> {
    protected volatile @Nullable Supplier<T> supplier;
    protected volatile @Nullable T value;
    
    public ImmutableSupplier(@NonNull Supplier<T> supplier) {
        this.supplier=supplier;
    }
    @Override
    public @NonNull T get() {
        // The supplier is checked again inside the lock, so one thread calls it. The value is
        // written before the volatile supplier is cleared, so a thread that sees null also sees
        // the value. If the supplier throws, it stays set and the next get tries again.
        if (null!=supplier)
            synchronized(this) {
                if (null!=supplier) {
                    value = supplier.get();
                    supplier = null;
                }
            }
        return value;
    }
    
    @Override
    public String toString() { return String.valueOf(get()); }
}
