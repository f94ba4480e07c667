/*
 * Reads a jar manifest when an instance is built and exposes the string attributes of its
 * "com/alvefen/versions" section as an unmodifiable name-to-version map. Instances come only from
 * the factory registered with the system property key. main uses that key to print the versions
 * from a command-line context. getResourceAsStream picks the last MANIFEST.MF the class loader
 * finds, so the result depends on class path order. A missing or unreadable manifest is logged at
 * INFO and leaves the map empty rather than failing construction.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaLibraryVersions {



    public static final @NonNull JavaType<SaLibraryVersions> type = JavaType.forClass(SaLibraryVersions.class);

    /**
     * The factory ignores the incoming value and builds a new instance, passing the context on for
     * logging.
     */
    public static final @NonNull SystemPropertyKey<SaLibraryVersions> key =
            SystemPropertyKey.valueOf(
                    new MultiPartName("ctrl","property","version"),
                    type,(ctx,value) -> new SaLibraryVersions(ctx) );

    /**
     * Starts empty, so a manifest that is missing or fails to parse simply has no sections.
     */
    private final @NonNull Manifest manifest;
    private final @NonNull Map<String,String> versions;

    @SuppressWarnings("null")
    private static @Nullable InputStream getResourceAsStream(@NonNull String resource) throws IOException {
        @Nullable URL last = null;
        @Nullable ClassLoader classLoader = SaLibraryVersions.class.getClassLoader();
        if (classLoader != null) {
            @NonNull Enumeration<URL> urls = classLoader.getResources(resource);


            // Use the last matching resource on the class path
            while (urls.hasMoreElements()) {
                last = urls.nextElement();
            }

            @Nullable URL url = last;

            if (url != null) {
                return url.openStream();
            }
        }

        return null;
    }

    private SaLibraryVersions(@NonNull ActorContext ctx) {
        this.manifest = new Manifest();
        // A null stream is allowed in try-with-resources and is simply not closed.
        try (InputStream in = getResourceAsStream("META-INF/MANIFEST.MF")) {
            if (in != null)
                manifest.read(in);
        } catch (Exception e) {
            // Any failure during reading, including a malformed manifest, is only logged, and
            // construction continues with whatever was read.
            Logger.valueOf(getClass()).log(ctx, Level.INFO, "Failed to process manifest file due to $[exception (debugString)]", e);
        }
        // Versions come only from the "com/alvefen/versions" section. The main
        // attributes are ignored, and if the section is absent the map is empty.
        @Nullable Attributes group = manifest.getAttributes("com/alvefen/versions");

        if (group != null) {
            @NonNull Map<String,String> versions = new HashMap<>(group.size());

            // Attribute keys are Attributes.Name objects whose toString gives the name as written.
            // Copying them into a HashMap makes later lookups case-sensitive.
            for (Map.Entry<Object,Object> entry : group.entrySet()) {
                @Nullable Object key = entry.getKey();
                @Nullable Object value = entry.getValue();

                if (key != null && value != null) {
                    versions.put(key.toString(),value.toString());
                }
            }

            // Wrapped so that callers of entrySet cannot change the versions.
            this.versions = Collections.unmodifiableMap(versions);
        } else {
            this.versions = Collections.emptyMap();
        }

    }

    @SuppressWarnings("null")
    public @Nullable String version(@NonNull String key) {
        // Returns null when the manifest section has no attribute with exactly this name.
        return versions.get(key);
    }

    public @NonNull Set<Map.Entry<String, String>> entrySet() {
        return versions.entrySet();
    }

    @Override
    public @SideEffectFree @NonNull String toString() {
        // Prints one key-value line per entry, in HashMap iteration order.
        @NonNull TextPrinter printer = TextPrinter.forLabel("Versions");
        for (Map.@NonNull Entry<String,String> entry : entrySet()) {
            printer.printKeyValueLine(entry.getKey(),entry.getValue());
        }
        return printer.done().toString();
    }

    @SuppressWarnings("null")
    public static void main(@NonNull String[] args) {
        // The context is closed after the versions are printed, even if printing throws.
        try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
            System.out.println(key.get(ctx).toString());
        }
    }

}
