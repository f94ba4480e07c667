/*
 * Builds the TextFormat to use for a given SPI.
 */
package com.alvefen.core.text.writer.format;

import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextFormatFactory {
    @NonNull TextFormat formatter(@NonNull TextPrinterSpi spi);
}
