/*
 * Builds the text of one generated code element: a leading Javadoc block, its annotations, then
 * its code. Code lines go through the println methods into a buffered formatted writer, while
 * addComment and addAnnotation fill two lists. The child writers made by start and indent write
 * into nested writers of the same output and share both lists, so a comment or annotation added
 * through a child belongs to the same element. generate then emits the comment block, the
 * annotations in the order they were added, and finally the buffered code line by line.
 */
package com.alvefen.core.entity.code;

import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.print.text.WriterFactory;
import com.alvefen.core.system.ActorContext;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CodeWriter<P> extends FormattedCodeWriter<P> {
    /**
     * Comment lines in order; generate writes each entry as one line under the " * " prefix.
     */
    private final @NonNull List<@NonNull String> comments;
    private final @NonNull List<@NonNull String> annotations;

    protected CodeWriter(@NonNull P parent,@NonNull ActorContext ctx) {
        // Output is collected in a string buffer so that generate can read it back through
        // codeAsString rather than writing it straight to a target.
        super(parent, SimpleText.format.newTextWriter(ctx, new BufferWriter.StringBufferWriter("\t")));
        this.comments = new LinkedList<>();
        this.annotations = new LinkedList<>();
    }

    protected CodeWriter(@NonNull P parent,
            FormattedText.@NonNull FormattedTextWriter out,
            @NonNull List<@NonNull String> comments,
            @NonNull List<@NonNull String> annotations) {
        super(parent, out);
        this.comments = comments;
        this.annotations = annotations;
    }

    /**
        Add a comment to the class. Comments can contain multiple lines, separated by the newline character.
     */
    public @NonNull CodeWriter<P> addComment(@NonNull String value) {
        // Splitting on newline turns "a\nb" into two entries; String.split drops trailing empty
        // parts, so "a\n" adds only "a".
        comments.addAll(Arrays.asList(value.split("\n")));
        return this;
    }

    /**
        Add an annotation. The value is written out as given.
     */
    public @NonNull CodeWriter<P> addAnnotation(@NonNull String value) {
        annotations.add(value);
        return this;
    }

    @Override
    public @NonNull CodeWriter<P> println() {
        out.println();
        return this;
    }

    @Override
    public @NonNull CodeWriter<P> println(@NonNull String str) {
        out.println(str);
        return this;
    }

    @Override
    public @NonNull CodeWriter<P> printfln(@NonNull String str,@Nullable Object @NonNull... args) {
        out.printfln(str, args);
        return this;
    }

    @Override
    public @NonNull CodeWriter<? extends CodeWriter<P>> start(@NonNull WriterFactory<FormattedText.FormattedTextWriter> factory) {
        // The same comment and annotation lists are passed on, not copies, so the child and this
        // writer describe one element.
        return new CodeWriter<>(this, out.start(factory), comments, annotations);
    }

    @Override
    public @NonNull CodeWriter<? extends CodeWriter<P>> indent() {
        return new CodeWriter<>(this, out.start(new IndentedText("\t")), comments, annotations);
    }

    public void generate(FormattedText.@NonNull FormattedTextWriter out) {
        if (!comments.isEmpty()) {
            out.println("/**");
            try (FormattedText.FormattedTextWriter child = out.start(new IndentedText(" * "))) {
                for (String value: comments)
                    child.println(value);
            }
            out.println(" */");
        }
        if (!annotations.isEmpty()) {
            for(String value : annotations) {
            out.println(value);
            }
        }
        
        // The buffered code is split again so that each line goes through out's own println.
        for(String line: this.codeAsString().split("\n")) {
            out.println(line);
        }
    }
}
