/*
 * Represents a plain table reference with an optional alias. buildQuery prints it as "table" or
 * "table alias", and dsName reports the name used to refer to it. The table name and alias are set
 * only in the constructors.
 */
package com.alvefen.support.db.entity.query.impl;

import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SqlTableName implements SqlTableExpression {
    private @NonNull String tableName;
    private @Nullable String alias;

    public SqlTableName(@NonNull String tableName, @Nullable String alias) {
        this.tableName = tableName;
        this.alias = alias;
    }

    public SqlTableName(@NonNull String tableName) {
        this(tableName, null);
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Prints the table name and alias as value lines, the alias even when it is null.
        return TextPrinter.forClass(getClass())
                .printValueLine(tableName)
                .printValueLine(alias)
                .done().toString();
    }

    public @NonNull String tableName() {
        return tableName;
    }

    public @Nullable String tableAlias() {
        return alias;
    }

    /**
     * Offers the alias to CommonUtil.firstNonNull ahead of the table name, so that CommonUtil call
     * decides which one names this source.
     */
    @Override
    public @NonNull String dsName() {
        return CommonUtil.firstNonNull(alias, tableName);
    }

    @Override
    public void buildQuery(@NonNull TextPrinter out) {
        // Copies the alias into a local so the nullness checker can rely on the null test for the
        // print that follows, e.g. "orders" and "o" print "orders o".
        var alias = this.alias;
        out.print(tableName);
        if (alias != null) {
            out.print(" ").print(alias);
        }
    }
}
