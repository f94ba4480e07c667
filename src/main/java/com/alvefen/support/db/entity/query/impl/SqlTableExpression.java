/*
 * Adds to a named data source the ability to print itself as a FROM or JOIN target.
 */
package com.alvefen.support.db.entity.query.impl;

import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SqlTableExpression extends SqlDataSource {
    public void buildQuery(@NonNull TextPrinter out);
}
