/*
 * Builds the single shared type catalog, named by the parts safeature and google, and registers
 * the Google JWT payload type in it when that instance is created.
 */
package com.alvefen.support.google;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.support.google.jwt.GoogleJwtPayloadType;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GoogleCatalog extends TypeCatalog {
    public static final @NonNull GoogleCatalog catalog = new GoogleCatalog();

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return "Google JWT Catalog";
    }

    /**
     * Private so the static catalog field stays the only instance.
     */
    private GoogleCatalog() {
        super(new MultiPartName("safeature", "google"));
        registerTypes(
          GoogleJwtPayloadType.type
        );
    }
}
