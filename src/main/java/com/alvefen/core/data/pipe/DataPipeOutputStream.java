/*
 * Adapts a DataPipe to an OutputStream. Before putting bytes, each write first blocks through a
 * write waiter that the constructor obtains from the pipe. Closing the stream closes the pipe
 * itself.
 */
package com.alvefen.core.data.pipe;

import java.io.IOException;
import java.io.OutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DataPipeOutputStream extends OutputStream {
    private final @NonNull DataPipe buffer;
    private final DataPipe.@NonNull WriteWaiter waiter;

    public DataPipeOutputStream(@NonNull DataPipe buffer) {
        this.buffer = buffer;
        this.buffer.useSemaphore();
        this.waiter = buffer.newWriteWaiter();
    }

    private int waitForSpaceAvailable() throws IOException {
        return waiter.waitForSpaceAvailable();
    }

    @Override
    public void close() {
        buffer.close();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Splits the request into pieces of at most the pipe's capacity and waits before each
        // piece. For example, 10 bytes with capacity 4 are put as 4, 4 and 2. A zero length
        // neither waits nor puts.
        while (len > 0) {
            waitForSpaceAvailable();
            int max = Math.min(len,buffer.capacity());
            buffer.put(b, off, max);
            off += max;
            len -= max;
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    @Override
    public void write(int b) throws IOException {
        waitForSpaceAvailable();
        buffer.put((byte)b);
    }

}
