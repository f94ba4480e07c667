/*
 * Collects the import lines for one generated source file. Callers register packages, classes or
 * dotted names against the file's own package, and the sorted set is read out when the file is
 * printed.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;

import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CodeContext {

    final @NonNull ActorContext ctx;

    private final @NonNull MultiPartName packageName;

    /**
     * Sorted and free of duplicates, so imports print alphabetically and each one at most once.
     */
    final @NonNull TreeSet<@NonNull String> imports;

    CodeContext(@NonNull ActorContext ctx,@NonNull MultiPartName packageName) {
        this.ctx = ctx;
        this.imports = new TreeSet<>();
        this.packageName = packageName;
    }

    public void addImport(@NonNull Package pkg) {
        addImport(MultiPartName.fromPackage(pkg).append("*"));
    }

    public void addImport(@NonNull Class<?> type) {
        addImport(MultiPartName.fromClass(type));
    }

    public void addImport(@NonNull MultiPartName name) {
        if (!imports.contains(name.toString())) {

            // No need for import if class is in java.lang or is in this package
            if (name.size() > 1) {
                // For java.lang.String the part before the last is java.lang, so nothing is added.
                // A wildcard such as java.lang.* is dropped the same way.
                var pkg = name.removeLast();
                if ("java.lang".equals(pkg.toString()))
                    return;
                if (this.packageName.equals(pkg))
                    return;
            }
            imports.add(name.toString());
        }

    }

}
