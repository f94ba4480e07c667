/*
 * Runtime exception for sync failures that carries a MultiPartName key with its message; the
 * two-argument constructor passes a null cause.
 */
package com.alvefen.core.lang.sync;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;

public class SyncException extends SaRuntimeException {

    private static final long serialVersionUID = 1L;

    public SyncException(MultiPartName key, String message) {
        super(key, message, null);
    }

    public SyncException(MultiPartName key, String message, Throwable cause) {
        super(key, message, cause);
    }
}
