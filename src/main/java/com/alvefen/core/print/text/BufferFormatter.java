/*
 * Defines a per-line formatting hook and an ordered chain of such hooks. BufferFormatters runs its
 * members in list order on a shared buffer. Every member except the last is treated as secondary
 * and always runs. The last is the primary one and runs only when the caller forces it, receiving
 * true as its own primary flag.
 */
package com.alvefen.core.print.text;

import com.alvefen.core.print.spi.FormattedStringBuilder;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.system.ActorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface BufferFormatter {
    public void formatLine(
        @NonNull ActorContext ctx,
        @NonNull PropertySet properties,
        @NonNull FormattedStringBuilder buffer,
        boolean forcePrimary);

    /**
     * A collection of formatting objects that should be treated in a consistent manner.
     *
     */
    static class BufferFormatters {
        public static final BufferFormatters empty = new BufferFormatters(Collections.emptyList());
        private final @NonNull List<BufferFormatter> formatters;

        private BufferFormatters(@NonNull List<BufferFormatter> formatters) {
            this.formatters = formatters;
        }

        public BufferFormatters(@NonNull BufferFormatter... formatters) {
            this.formatters = Arrays.asList(formatters);
        }

        public BufferFormatters(@NonNull BufferFormatters clone, @NonNull BufferFormatter more) {
            // Copies into a new list, so extending a chain leaves the original untouched, and the
            // added formatter becomes the new last, primary member.
            this.formatters = new ArrayList<>(clone.formatters.size() + 1);
            formatters.addAll(clone.formatters);
            formatters.add(more);
        }

        public void formatLine(
                @NonNull ActorContext ctx,
                @NonNull PropertySet properties,
                @NonNull FormattedStringBuilder buffer,
                boolean forcePrimary) {
            int idx = 0;
            // Index of the last formatter, or -1 for an empty chain, in which case the loop does
            // nothing.
            int size = formatters.size()-1;
            for (@NonNull BufferFormatter formatter : formatters) {
                // Example with formatters a, b, c and forcePrimary false: a and b run with
                // linePrimary false, and c is skipped. With forcePrimary true, c also runs and
                // receives true.
                boolean linePrimary = idx++ >= size;
                if (!linePrimary || forcePrimary) {
                    formatter.formatLine(ctx, properties, buffer, linePrimary);
                }
            }
        }

    }
}
