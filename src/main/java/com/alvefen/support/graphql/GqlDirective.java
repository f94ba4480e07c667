/*
 * Models a GraphQL directive, an @-prefixed name with optional arguments, and reads a run of
 * consecutive directives from the front of a token list. parseList repeats tryParse until the next
 * token is not the at-sign, and GqlArgument.parse reads each directive's arguments.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlDirective {
  private final @NonNull String text;
  private final @NonNull List<@NonNull GqlArgument> arguments;

  public GqlDirective(@NonNull String text,
      @NonNull List<@NonNull GqlArgument> arguments) {
    this.text = text;
    this.arguments = arguments;
  }

  public @NonNull String text() {
    return text;
  }

  @SideEffectFree
  @Override
  public @NonNull String toString() {
    // Without arguments the directive prints as @name; otherwise the argument list's own string
    // form follows the name.
    if (arguments.isEmpty())
      return "@"+text;
    return "@"+text+arguments;
  }

  public static @NonNull List<@NonNull GqlDirective> parseList(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens
  ) {
    @NonNull ArrayList<@NonNull GqlDirective> results = new ArrayList<>();
    @Nullable GqlDirective dir;
    // Zero directives is normal: if the first token is not @, the loop stops at once and an empty
    // read-only list comes back.
    while ((dir = tryParse(tokens)) != null)
      results.add(dir);
    return CollectionUtil.toReadOnlyList(results);
  }

  private static @Nullable GqlDirective tryParse(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens) {
    // Peeks without consuming and compares by reference with the shared at constant, so a token
    // that does not start a directive stays in place for the caller.
    if (tokens.tryPeekFirst() != GqlPunctuator.at)
      return null;
    // Drops the @ that was just peeked, so the next token must be the directive name.
    tokens.consumeFirst();
    @NonNull GqlName name = tokens.consumeFirst(GqlName.class);
    @NonNull List<@NonNull GqlArgument> args = GqlArgument.parse(tokens);
    return new GqlDirective(name.name(),args);
  }

}
