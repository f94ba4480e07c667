/*
 * Declares a callback that a DataPipe change is reported to, with integer reason codes for close,
 * put, get, skip and resize.
 */
package com.alvefen.core.data.pipe;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface DataPipeListener {
    static final int CLOSE = 1;
    static final int PUT = 2;
    static final int GET = 3;
    static final int SKIP = 4;
    static final int RESIZE = 5;

    void handleBufferUpdate(@NonNull DataPipe buffer, int reason);
}
