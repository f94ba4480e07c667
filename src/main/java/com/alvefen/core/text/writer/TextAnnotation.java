/*
 * Describes an annotation as its text plus a list of options. Each option part (command, key,
 * operation, value) comes with a boolean query beside its accessor.
 */
package com.alvefen.core.text.writer;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TextAnnotation {
    public @NonNull String text();

    public @NonNull List<? extends TextAnnotationOption> options();

    public interface TextAnnotationOption {
        public boolean hasCommand();
        public @NonNull String command();

        public boolean hasKey();
        public @NonNull Object key();

        public boolean hasOperation();
        public @NonNull String operation();

        public boolean hasValue();
        public @NonNull Object value();

    }
}
