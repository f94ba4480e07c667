/*
 * Names a data source by a single non-null string.
 */
package com.alvefen.support.db.entity.query.impl;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SqlDataSource {
    public @NonNull String dsName();
}
