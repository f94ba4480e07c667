/*
 * Decrypts a byte stream lazily: ciphertext is pulled from the wrapped ByteReader one cipher block
 * at a time and fed to a Cipher the caller has already set up for decryption. The plaintext is
 * handed out byte by byte from an internal buffer. hasMore refills that buffer, read takes bytes
 * from it, and close stops any further refills.
 */
package com.alvefen.core.crypto.cipher;

import com.alvefen.core.crypto.SaCryptoException;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.Wrapper;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class AesDecryptionReader implements ByteReader, Wrapper {

    private final @NonNull ByteReader reader;
    private final @NonNull Cipher cipher;
    /**
     * Sized by getOutputSize for two blocks, leaving room for one block of input plus a block the
     * cipher may still be holding back.
     */
    private final byte @NonNull [] outBuffer;
    private final byte @NonNull [] inBuffer;
    private int outBufferSize = 0;
    /**
     * Bytes from outBufferIdx up to outBufferSize are plaintext not yet returned.
     */
    private int outBufferIdx = 0;

    /**
     * Set once doFinal has run or close was called; after that no more ciphertext is read.
     */
    private boolean done = false;

    public AesDecryptionReader(@NonNull Cipher cipher,@NonNull ByteReader encReader) {
        this.cipher = cipher;
        this.reader = encReader;
        this.inBuffer = new byte[cipher.getBlockSize()];
        this.outBuffer = new byte[cipher.getOutputSize(2*inBuffer.length)];
    }

    @Override
    public <T> @Nullable T unwrap(@NonNull Class<T> wrapperType) {
        return Wrapper.unwrap(wrapperType,reader);
    }

    public int inBlockSize() {return inBuffer.length;}

    public int outBlockSize() {return outBuffer.length;}

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass())
                .printKeyValueLine("reader",reader)
                .printKeyValueLine("blockSize",inBuffer.length)
                .printKeyValueLine("bufferSize",outBufferSize)
                .printKeyValueLine("bufferRead",outBufferIdx)
                .done().toString();
    }

    /**
     * Reports the wrapped reader's ciphertext position, not a count of plaintext bytes returned.
     */
    @Override
    public int position() {
        return reader.position();
    }

    @Override
    public int available() {
        // With an empty buffer this falls back to the remaining ciphertext count, which can exceed
        // the plaintext still to come once padding is removed.
        if (outBufferIdx<outBufferSize)
            return outBufferSize-outBufferIdx;
        return reader.available();
    }

    @Override
    public boolean hasMore() {
        if (outBufferIdx<outBufferSize)
            return true;
        if (done||!reader.hasMore())
            return false;
        outBufferSize = 0;
        // Feed whole blocks to the cipher until it yields output or the input ends
        while (!done&&outBufferSize==0) {
            // For 32 bytes of ciphertext and 16-byte blocks, the first pass reads 16 bytes and
            // update may return nothing while a padding cipher holds that block back; the second
            // pass reads the rest, sees the end, and doFinal returns the plaintext without
            // padding.
            int read=0;
            for (read=0;read< inBuffer.length;read++)
                if (reader.hasMore())
                    inBuffer[read] = reader.read();
                else
                    break;
            // The end is detected right after filling a block, so the last block always goes to
            // doFinal, which checks and strips the padding.
            done = !reader.hasMore();
            outBufferIdx = 0;
            try {
                if (done) {
                    // Zeroing only clears stale bytes; doFinal is given just the read bytes, so a
                    // short final block reaches the cipher as is and fails if it is not
                    // block-aligned.
                    for (;read< inBuffer.length;read++)
                        inBuffer[read] = 0;
                    outBufferSize = cipher.doFinal(inBuffer,0,read,outBuffer);
                } else {
                    outBufferSize = cipher.update(inBuffer,0,read,outBuffer);
                }
            } catch (GeneralSecurityException e) {
                throw new SaCryptoException(new MultiPartName("sacore","crypto","aes","Cipher failed"),e.getMessage(),e);//NON-NLS
            }
        }
        // False when doFinal yields no bytes, e.g. an empty plaintext whose ciphertext is a single
        // padding block.
        return outBufferSize>0;
    }

    @Override
    public byte read() {
        assertHasMore();
        return outBuffer[outBufferIdx++];
    }

    @Override
    public void close() {
        // Buffered plaintext can still be read after close, because hasMore checks the buffer
        // before done.
        done=true;
        reader.close();
    }
}
