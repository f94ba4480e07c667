/*
 * Picks a per-SPI indent format: the no-op format for plain text string output, otherwise the
 * shared StringIndent, which writes four spaces at the start of each line.
 */
package com.alvefen.core.text.writer.format;

import com.alvefen.core.io.BaseMimeType;
import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.text.writer.spi.TextPrinterSpi;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Indent {

    public static @NonNull TextFormatFactory format = new TextFormatFactory() {
        @Override
        public @NonNull TextFormat formatter(@NonNull TextPrinterSpi spi) {
            @NonNull BaseMimeType mimeType = spi.mimeType().baseMimeType();
            // Compares the base mime type by identity against the common constant.
            if (mimeType == CommonMimeType.textString) {
                return TextFormat.noop;
            }

            return StringIndent.singleton;
        }
    };

    public static class StringIndent implements TextFormat {
        public static final @NonNull StringIndent singleton = new StringIndent();

        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return "Format[indent]";
        }

        @Override
        public void format(@NonNull TextPrinterSpi spi,boolean startOfLine) {
            if (startOfLine) {
                spi.writeRaw("    ");
            }
        }

        /**
         * Must match the four spaces written in format; change both together.
         */
        public int indentAmount() {
            return 4;
        }
    }
}
