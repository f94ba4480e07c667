/*
 * Collects the parts of one variable declaration (comments, annotations, modifiers, type, name and
 * initializer text) and renders them in generate. Comments, annotations and the initializer are
 * lists of lines. They can be filled directly or through the writers returned by commentWriter,
 * annotationWriter and initializationWriter, which append their output lines to those same lists.
 * generate prints a Javadoc block and the annotations, then the declaration either on one line or
 * spread over several, depending on the initializer.
 */
package com.alvefen.core.entity.code;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.print.text.SimpleText;
import com.alvefen.core.print.writer.StringCollectionBufferWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.StringUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class VariableBuilder<P> {
    private final @NonNull P parent;
    private final @NonNull List<@NonNull String> comments;
    private final @NonNull List<@NonNull String> annotations;
    private final @NonNull String variableName;
    private final @NonNull String typeDeclaration;
    private int modifiers;
    /**
     * Initializer text held as a list of lines; an empty list means the declaration has no "="
     * part.
     */
    private @NonNull LinkedList<String> initializer;
    
    public VariableBuilder(@NonNull P parent,@NonNull String typeDeclaration, int modifiers,@NonNull String variableName) {
        this.parent = parent;
        this.typeDeclaration = typeDeclaration;
        this.modifiers = modifiers;
        this.variableName = variableName;
        this.comments = new LinkedList<>();
        this.annotations = new LinkedList<>();
        this.initializer = new LinkedList<>();
    }

    @Override
    public @NonNull String toString() {
        // Returns only the variable name, so the builder can be placed directly into generated
        // text wherever the variable is referenced.
        return variableName;
    }

    public @NonNull P done() {
        return parent;
    }

    public @NonNull VariableBuilder<P> setInitializer(@NonNull String initializer) {
        this.initializer.add(initializer);
        return this;
    }
    
    public @NonNull VariableBuilder<P> addInitializationCode(@NonNull String initializer) {
        this.initializer.add(initializer);
        return this;
    }
    
    public @NonNull FormattedCodeWriter<VariableBuilder<P>> initializationWriter() {
        // Lines printed through this writer are stored in the initializer list and count toward
        // the one-line or multi-line choice in generate.
        return new FormattedCodeWriter<>(this, SimpleText.format.newTextWriter(ActorContext.staticContext(), new StringCollectionBufferWriter(initializer)));
    }

    /**
    Add an annotation. The value is written out as given.
 */
    public @NonNull VariableBuilder<P> addAnnotation(@NonNull String value) {
        annotations.add(value);
        return this;
    }
    
    public FormattedText.@NonNull FormattedTextWriter annotationWriter() {
        return SimpleText.format.newTextWriter(ActorContext.staticContext(),new StringCollectionBufferWriter(annotations));
    }

    /**
    Add a comment to the variable. Comments can contain multiple lines, separated by the newline character.
 */
    public @NonNull VariableBuilder<P> addComment(@NonNull String value) {
        comments.addAll(Arrays.asList(value.split("\n")));
        return this;
    }

    /**
    Returns a writer whose output lines are added to the comments of the variable.
 */
    public @NonNull FormattedCodeWriter<VariableBuilder<P>> commentWriter() {
        return new FormattedCodeWriter<>(this, SimpleText.format.newTextWriter(ActorContext.staticContext(), new StringCollectionBufferWriter(comments)));
    }

    public boolean hasComments() {
        return !comments.isEmpty();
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
        
        @NonNull String modifiers = StringUtil.toModifierString(this.modifiers);
        // There are three layouts. With no initializer the output is "mods type name;". Exactly
        // one entry shorter than 80 characters stays on the declaration line. Anything else puts
        // each entry on its own tab-indented line.
        if (initializer.isEmpty())
            out.printfln("$[#1]$[#2] $[#3];",modifiers,typeDeclaration,variableName);
        else if (initializer.size()==1 && initializer.getFirst().length() < 80 )
            out.printfln("$[#1]$[#2] $[#3] = $[#4];",modifiers,typeDeclaration,variableName,initializer.getFirst());
        else {
            // With entries "a" and "b", the header "mods type name = " is printed first. Each loop
            // pass ends the current line and starts "\ta", then "\tb". The final println appends
            // ";" to the last entry, giving "\tb;".
            out.printf("$[#1]$[#2] $[#3] = ",modifiers,typeDeclaration,variableName);
            for(String str: initializer) {
                out.println();
                out.printf("\t$[#1]",str); 
            }
            out.println(";");
        }
        
    }
}
