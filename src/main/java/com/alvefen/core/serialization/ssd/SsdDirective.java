/*
 * Single-method hook that takes the value currently read and returns the value to use in its
 * place, which may be null.
 */
package com.alvefen.core.serialization.ssd;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;

@FunctionalInterface
public interface SsdDirective {
    public @Nullable Object handleDirective(@Nullable Object currentValue) throws IOException;
}
