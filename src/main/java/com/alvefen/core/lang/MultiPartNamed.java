/*
 * Contract for types that can report a multi-part name.
 */
package com.alvefen.core.lang;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface MultiPartNamed {
    @NonNull MultiPartName multiPartName();
}
