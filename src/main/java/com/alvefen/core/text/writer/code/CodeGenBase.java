/*
 * Shared base of the code generators. Each keeps the file's CodeContext, its dotted name, a logger
 * for its concrete class and a java.lang.reflect.Modifier bit set, and holds the parent that
 * done() hands back so builder calls can chain back up the tree.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

import java.lang.reflect.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;

abstract class CodeGenBase<@NonNull P> {

    protected final @NonNull CodeContext codeCtx;

    protected final @NonNull MultiPartName name;

    protected final @NonNull P parent;

    protected final @NonNull Logger logger;

    private     int modifiers;

    protected CodeGenBase(@NonNull P parent,
                          @NonNull CodeContext codeCtx,
                          @NonNull MultiPartName name,
                          int modifiers) {
        this.parent = parent;
        this.codeCtx = codeCtx;
        logger = Logger.valueOf(getClass());
        this.modifiers = modifiers;
        this.name = name;
    }

    /**
     * Prints at most one access keyword, preferring private over protected over public, then
     * static, then abstract or final. For an interface both of these last are left out, and
     * abstract wins over final, so PUBLIC|FINAL prints "public final ".
     */
    void printModifiers(@NonNull TextPrinter out) {
        if (Modifier.isPrivate(modifiers))
            out.print("private ");
        else if (Modifier.isProtected(modifiers))
            out.print("protected ");
        else if (Modifier.isPublic(modifiers))
            out.print("public ");

        if (Modifier.isStatic(modifiers))
            out.print("static ");

        if (!Modifier.isInterface(modifiers)) {

            if (Modifier.isAbstract(modifiers))
                out.print("abstract ");
            else if (Modifier.isFinal(modifiers))
                out.print("final ");
        }
    }
    public @NonNull MultiPartName name() {
        return name;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    public int modifiers() {
        return modifiers;
    }

    public @NonNull CodeContext codeCtx() {
        return codeCtx;
    }

    public abstract void generateCode(@NonNull ActorContext ctx,@NonNull TextPrinter out);

    public @NonNull P done() {
        return parent;
    }

}
