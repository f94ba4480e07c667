/*
 * Adds flush and close to a TextPrinter so it can be used in try-with-resources. By default close
 * calls done(). The wrapper method builds a stream around an existing printer: it forwards every
 * printing, style and format call unchanged, makes flush do nothing, and on close runs a
 * caller-supplied function on the wrapped printer in place of done().
 */
package com.alvefen.core.text.writer;

import com.alvefen.core.lang.Level;
import com.alvefen.core.text.writer.format.TextFormat;
import com.alvefen.core.text.writer.format.TextFormatFactory;
import com.alvefen.core.text.writer.spi.ParameterizedTextPrintable;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.TextStyle;
import com.alvefen.core.text.writer.style.TextStyleFactory;

import java.util.function.Function;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextPrinterStream extends TextPrinter,AutoCloseable {

    void flush();

    @Override
    default void close() {
        done();
    }

    /**
     * The value returned by closeFunction is discarded.
     */
    static @NonNull TextPrinterStream wrapper(
            @NonNull TextPrinter printer,
            @NonNull Function<TextPrinter,?> closeFunction) {
        return new TextPrinterStream() {
            @Override
            public @NonNull TextPrinter startStyle(@NonNull TextStyle style) {
                // Each forwarding method returns whatever the wrapped printer returns, so chained
                // calls continue on that printer, not on the wrapper.
                return printer.startStyle(style);
            }

            @Override
            public @NonNull TextPrinter style(@NonNull TextStyleFactory styleFactory) {
                return printer.style(styleFactory);
            }

            @Override
            public @NonNull TextPrinter endStyle() {
                return printer.endStyle();
            }

            @Override
            public @NonNull TextPrinter startFormat(@NonNull TextFormat format) {
                return printer.startFormat(format);
            }

            @Override
            public @NonNull TextPrinter startFormat(@NonNull TextFormatFactory formatFactory) {
                return printer.startFormat(formatFactory);
            }

            @Override
            public @NonNull TextPrinter endFormat() {
                return printer.endFormat();
            }

            @Override
            public @NonNull TextPrinter endLine() {
                return printer.endLine();
            }

            @Override
            public <W> @NonNull W open(@NonNull TextPrinterWriterFactory<W> factory) {
                return printer.open(factory);
            }

            @Override
            public @NonNull TextPrinter println() {
                return printer.println();
            }

            @Override
            public @NonNull TextPrinter print(@NonNull String text) {
                return printer.print(text);
            }

            @Override
            public @NonNull TextPrinter print(@NonNull Level level, @NonNull TextPrintable writable) {
                return printer.print(level, writable);
            }

            @Override
            public <P> @NonNull TextPrinter print(@NonNull Level level,
                                                  @NonNull ParameterizedTextPrintable<P> writable, @NonNull P value) {
                return printer.print(level, writable, value);
            }

            @Override
            public <T> @NonNull Stream<T> formattersOfType(@NonNull Class<T> type) {
                return printer.formattersOfType(type);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
                // Replaces the default close, so done() is called only if closeFunction calls it.
                closeFunction.apply(printer);
            }

        };
    }
}
