/*
 * Builds one SQL join clause from a join keyword, a table expression and an AND-joined list of
 * conditions held in a SqlWhere. buildQuery writes the keyword, the table and "ON", then delegates
 * the conditions to SqlWhere.buildConditionsQuery. toSql and debugSql render that text to a
 * string, and debugSql inlines the bind values for display. bindVariables exposes the condition
 * binds in the same order as their "?" placeholders.
 */
package com.alvefen.support.db.entity.query.impl;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.entity.attr.DbValueAttribute;
import com.alvefen.support.db.entity.query.spi.PreparedStatementWritable;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SqlJoinClause {
    private @NonNull String joinType;
    private @NonNull SqlTableExpression tableExpression;
    /**
     * Receives conditions only through addCondition; this clause never fills its name index.
     */
    private final @NonNull SqlWhere conditions = new SqlWhere();

    public SqlJoinClause(@NonNull String joinType, @NonNull SqlTableExpression tableExpression) {
        this.joinType = joinType;
        this.tableExpression = tableExpression;
    }

    public void setJoinType(@NonNull String joinType) {
        this.joinType = joinType;
    }

    public @NonNull SqlTableExpression tableExpression() {
        return tableExpression;
    }

    public void addCondition(@NonNull String where, @NonNull PreparedStatementWritable writable) {
        conditions.addWhere(where, writable);
    }

    public void addCondition(@NonNull String where) {
        conditions.addWhere(where);
    }

    /**
     * For example, "LEFT JOIN" with table "orders o" and two conditions prints "LEFT JOIN orders o
     * ON", then "\ta = ?" and "\tAND b = ?". With no conditions, nothing follows "ON".
     */
    public void buildQuery(@NonNull TextPrinter out) {
        out.print(joinType).print(" ");
        tableExpression.buildQuery(out);
        out.println(" ON");
        conditions.buildConditionsQuery(out);
    }

    public @NonNull String toSql() {
        var out = TextPrinter.forString();
        buildQuery(out);
        return out.done().toString();
    }

    /**
     * Replaces each "?" in turn with one bind value, in bindVariables order. A DbValueAttribute is
     * first resolved through tryGetValue with ctx, and any other bind is formatted as it stands.
     */
    public final @NonNull String debugSql(@NonNull ActorContext ctx) {
        @NonNull String sql = toSql();
        for (var bind : conditions.bindVariables()) {
            @Nullable Object value = bind;
            if (value instanceof DbValueAttribute a) {
                value = a.tryGetValue(ctx);
            }
            try {
                // quoteReplacement is needed because the formatted value may contain "$" or "\",
                // which replaceFirst would otherwise treat as group references or escapes.
                sql = sql.replaceFirst("\\?", Matcher.quoteReplacement(DbValueType.toSqllikeString(value)));
            } catch (Exception e) {
                // If formatting or replacement throws, the placeholder stays and a note naming the
                // value is added, so the later binds still shift into the next "?" marks.
                sql += "\n// Failed to replace " + value;
            }
        }
        return sql;
    }

    public @NonNull ArrayList<@NonNull PreparedStatementWritable> bindVariables() {
        return conditions.bindVariables();
    }
}
