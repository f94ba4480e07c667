/*
 * Builds a TextStyle for a given TextPrinterSpi, so the chosen style can depend on that printer.
 */
package com.alvefen.core.text.writer.style;

import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextStyleFactory {
	
	@NonNull
	TextStyle style(@NonNull TextPrinterSpi spi);

}
