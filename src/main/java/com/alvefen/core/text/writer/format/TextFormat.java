package com.alvefen.core.text.writer.format;

import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * When you call textPrinter.print?? what should be done with that output. The formatter gets a chance to format it.
 * <p>
 * Formatters change the output in some way to fit the faceting.
 *
 */
public interface TextFormat {
    /**
     * The format does not change the text output in any way.
     */
    public static final @NonNull TextFormat noop = new TextFormat() {
        // This writes nothing whether or not the call is at the start of a line. Indent returns it
        // for text-string targets.
        @Override
        public void format(@NonNull TextPrinterSpi spi,boolean startOfLine) {}

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return "Format[noop]";
        }
    };
    
    /**
     * Format output from the TextPrinter by writing to the given SPI.
     *
     * @param spi        The raw writer which the output will be written to.
     * @param startOfLine Whether this call is at the start of a line.
     */
    public void format(@NonNull TextPrinterSpi spi,boolean startOfLine);
}
