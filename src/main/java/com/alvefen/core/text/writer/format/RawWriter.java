/*
 * Passes every byte straight to the SPI's writeControlChars, keeping control characters; the
 * factory binds each writer to its SPI.
 */
package com.alvefen.core.text.writer.format;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Allows the user to write to a TextPrinter but retain any control characters.
 *
 */
public class RawWriter implements ByteWriter {
    private final @NonNull TextPrinterSpi parent;
    /**
     * Reused for each single-byte write, so those writes allocate nothing.
     */
    private final byte @NonNull [] singleByte = new byte[1];
    
    private RawWriter(@NonNull TextPrinterSpi parent) {
        this.parent = parent;
    }
    
    @Override
    public void write(byte value) {
        singleByte[0] = value;
        parent.writeControlChars(singleByte, 0, 1);
    }
    
    @Override
    public void write(byte @NonNull [] data,int offset,int len) {
        parent.writeControlChars(data, offset, len);
    }
        
    @Override
    public void close() {}


    public static final TextPrinterWriterFactory<RawWriter> factory = new TextPrinterWriterFactory<>() {
        @Override
        public @NonNull RawWriter open(@NonNull ActorContext t,@NonNull TextPrinterSpi spi) {
            return new RawWriter(spi);
        }
    };
}
