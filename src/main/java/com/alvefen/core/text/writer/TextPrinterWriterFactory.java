/*
 * Creates a writer of type W from the actor context and the printer's spi; TextPrinterBase.open
 * supplies both.
 */
package com.alvefen.core.text.writer;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface TextPrinterWriterFactory<W> {

    @NonNull W open(@NonNull ActorContext ctx, @NonNull TextPrinterSpi spi);
}
