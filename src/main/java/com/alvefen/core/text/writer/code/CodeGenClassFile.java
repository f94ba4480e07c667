/*
 * Top-level class generator. It creates its own CodeContext for the package formed by dropping the
 * class name's last part, and its done() returns void.class.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CodeGenClassFile extends CodeGenClass<Class<Void>> {

    public CodeGenClassFile(@NonNull ActorContext ctx,
                            @NonNull MultiPartName className,
                            int modifiers) {
        super(new CodeContext(ctx,className.removeLast()),void.class,className,modifiers);
    }


}
