/*
 * Models JDBC table-type codes as an open set: the standard codes are enum constants, and any
 * other code becomes a small object holding its text. valueOf upper-cases the input, looks it up
 * in the enum's code map and falls back to a new JdbcTableTypeImpl, while value() gives the code
 * back. The shared type descriptor turns Java and database strings into table types through
 * valueOf and back through value(), so conversions get the same case folding.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;
import com.alvefen.support.db.entity.DbValueTypes;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface JdbcTableType
    extends Typed<JdbcTableType> {
  @Override
  default @NonNull JavaType<@NonNull JdbcTableType> type() {
    return type;
  }

  public static final @NonNull JavaType<@NonNull JdbcTableType> type =
      (JavaType) JavaType.forClass(JdbcTableType.class)
          .convertsFrom(JavaTypes.string, (c, v) -> JdbcTableType.valueOf(v))
          .convertsFrom(DbValueTypes.string, (c, v) -> JdbcTableType.valueOf(v))
          .convertsTo(JavaTypes.string, (c, v) -> v.value())
          .convertsTo(DbValueTypes.string, (c, v) -> v.value())
      ;

  public @NonNull String value();

  public static @NonNull JdbcTableType valueOf(@NonNull String code) {
    // Upper-casing makes lookup case-insensitive: "view" becomes "VIEW" and resolves to the view
    // constant.
    code = code.toUpperCase();
    @Nullable JdbcTableType value = StandardJdbcTableType.codeMap.get(code);
    if (value != null)
      return value;
    else
      return new JdbcTableTypeImpl(code);
  }

  public static enum StandardJdbcTableType
      implements JdbcTableType {
    table("TABLE"),
    view("VIEW"),
    systemTable("SYSTEM TABLE"),
    globalTemp("GLOBAL TEMPORARY"),
    localTemp("LOCAL TEMPORARY"),
    alias("ALIAS"),
    synonym("SYNONYM"),
    unknown("UNKNOWN"),
    ;

    StandardJdbcTableType(@NonNull String value) {
      this.value = value;
    }

    private final @NonNull String value;

    @Override
    public @NonNull String value() {
      return value;
    }

    /**
     * Keyed by each constant's code; Collectors.toMap throws on a duplicate key, so the codes must
     * stay distinct or class initialization fails.
     */
    private static final @NonNull
    Map<@NonNull String, @NonNull StandardJdbcTableType> codeMap =
        Stream.of(StandardJdbcTableType.values())
            .collect(Collectors.toMap(
                t -> t.value(),
                Function.identity()));
  }

  static class JdbcTableTypeImpl
      implements JdbcTableType {
    private final @NonNull String name;

    private JdbcTableTypeImpl(@NonNull String name) {
      this.name = name;
    }

    @Override
    public @NonNull String value() {
      return name;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
      return name;
    }
  }

}
