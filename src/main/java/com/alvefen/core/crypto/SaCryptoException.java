/*
 * Unchecked exception for crypto failures that carries a multi-part name key with an optional
 * message and cause, all passed unchanged to the base exception.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaCryptoException extends SaRuntimeException {
    private static final long serialVersionUID = 1L;

    public SaCryptoException(@NonNull MultiPartName key,
                             @Nullable String message,
                             @Nullable Throwable cause) {
        super(key, message, cause);
    }
}
