/*
 * A fluent wrapper over a formatted text writer that remembers which object to return to when
 * writing ends. start and indent open a child writer nested in this one and make this writer its
 * parent. A chain of done calls therefore closes each nested writer in turn and climbs back to the
 * starting object.
 */
package com.alvefen.core.entity.code;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.print.text.WriterFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormattedCodeWriter<P> {
    protected final @NonNull P parent;
    protected final FormattedText.@NonNull FormattedTextWriter out;

    protected FormattedCodeWriter(@NonNull P parent, FormattedText.@NonNull FormattedTextWriter out) {
        this.parent = parent;
        this.out = out;
    }

    public @NonNull FormattedCodeWriter<P> println() {
        out.println();
        return this;
    }

    public @NonNull FormattedCodeWriter<P> println(@NonNull String str) {
        out.println(str);
        return this;
    }

    public @NonNull FormattedCodeWriter<P> printfln(@NonNull String str, @Nullable Object @NonNull... args) {
        out.printfln(str, args);
        return this;
    }

    /**
     * The returned writer's parent is this writer, so its done returns here and not to P.
     */
    public @NonNull FormattedCodeWriter<? extends FormattedCodeWriter<P>> start(@NonNull WriterFactory<FormattedText.FormattedTextWriter> factory) {
        return new FormattedCodeWriter<>(this, out.start(factory));
    }

    public @NonNull FormattedCodeWriter<? extends FormattedCodeWriter<P>> indent() {
        return new FormattedCodeWriter<>(this, out.start(new IndentedText("\t")));
    }

    /**
     * The writer is closed before the parent is handed back, so nothing should be written through
     * this object after done.
     */
    public @NonNull P done() {
        out.close();
        return this.parent;
    }
    
    protected @NonNull String codeAsString() {
        return this.out.toString();
    }
}
