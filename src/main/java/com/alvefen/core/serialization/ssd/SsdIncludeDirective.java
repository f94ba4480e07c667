/*
 * Lets an ssd definition pull in another ssd source. The constructor reads the directive's
 * options. handleDirective then turns a path value into a new SsdTokenReader over a file or a
 * classpath resource. Options are bare references, and a later option overrides an earlier one.
 * The final optional or required setting decides whether a missing file yields null or rethrows
 * the FileNotFoundException.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.serialization.ssd.reader.SsdAnnotation;
import com.alvefen.core.serialization.ssd.reader.SsdReference;
import com.alvefen.core.serialization.ssd.reader.SsdToken;
import com.alvefen.core.serialization.ssd.reader.SsdTokenReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.util.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Directive to allow other ssd files to be included at this point of an ssd definition.
 */
class SsdIncludeDirective implements SsdDirective {
    private final @NonNull ActorContext ctx;
    private final @NonNull SsdObjectReader r;
    /**
     * Defaults to required, so a missing file fails unless an optional option is given.
     */
    private boolean optional = false;
    
    public SsdIncludeDirective(
            @NonNull ActorContext ctx, @NonNull SsdObjectReader r, @NonNull SsdAnnotation annotation) throws IOException {
        this.ctx = ctx;
        this.r = r;
        // Each value must be an SsdReference named optional or required. Anything else, including
        // a token that is not a reference, throws at construction, so a bad directive fails before
        // any file is opened.
        for (SsdToken token : annotation.values()) {
            if (token instanceof SsdReference)
                switch (((SsdReference)token).reference()) {
                    case "optional":
                        optional = true;
                        break;
                    case "required":
                        optional = false;
                        break;
                    default:
                        // Bad value
                        throw new SaExceptionBuilder("ssd.ssdInclude.badOption", "Invalid option on ssd directive")
                            .add("value", token).toRuntimeException();
                }
            else
                // Bad type.
                throw new SaExceptionBuilder("ssd.ssdInclude.badOption", "Invalid option on ssd directive")
                    .add("value", token).toRuntimeException();
        }
    }

    /**
     * A null value passes through as null, a non-string value throws, and a string is read as a
     * prefixed path.
     */
    @Override
    public @Nullable Object handleDirective(@Nullable Object currentValue) throws IOException {
        if (currentValue instanceof String) {
            @NonNull String path = (String) currentValue;
            try {
                // Everything after the first colon is the name, e.g. file:conf/a.ssd gives
                // conf/a.ssd. With no colon, indexOf returns -1, so the whole text is kept, and
                // such a path then reaches the invalid-path error.
                @NonNull String resourceName = path.substring(path.indexOf(':')+1);
                if (path.startsWith("file:")) {
                    File file = new File(resourceName);
                    // The reader is labelled with the file's last path element, so conf/a.ssd
                    // becomes a.ssd. Opening a missing file raises FileNotFoundException, which
                    // the catch below handles.
                    return new SsdTokenReader(file.getName(), new FileInputStream(file));
                } else if (path.startsWith("resource:")) {
                    // Resources are resolved through IoUtil with SaSystem as the anchor class, and
                    // the reader is labelled with the full resource name.
                    return new SsdTokenReader(resourceName, IoUtil.getInputStreamResource(SaSystem.class, resourceName));
                } else 
                    throw new SaExceptionBuilder("ssd.ssdInclude.invalid", "Expecting a valid filepath, not $[path]").add("path", path).toRuntimeException();
            } catch (FileNotFoundException e) {
                // Only FileNotFoundException is softened; other IOExceptions and the
                // invalid-prefix runtime exception propagate whatever the option.
                if (optional)
                    return null;
                throw e;
            }
        } else if (currentValue == null)
            return null;
        else
            throw new SaExceptionBuilder("ssd.ssdInclude.invalid", "Expecting a filepath")
                    .add("value", currentValue).toRuntimeException();
    }

}
