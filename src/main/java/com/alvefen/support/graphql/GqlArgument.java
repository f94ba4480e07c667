/*
 * Holds one name-value argument of a GraphQL field or directive, and reads a parenthesised
 * argument list from the front of a token list. Each value is read by GqlValue.parse, and the
 * arguments come back as a read-only list.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.lang.Level;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlArgument {
  private final @NonNull String name; 
  private final @NonNull GqlValue value;
  
  public GqlArgument(
      @NonNull String name,
      @NonNull GqlValue value) {
    this.name = name;
    this.value = value;
  }

  public @NonNull String name() {
    return name;
  }

  @SideEffectFree
  @Override
  public @NonNull String toString() {
    return name+"="+value;
  }

  public @NonNull String toString(@NonNull Level level) {
    return TextPrinter.forClass(getClass())
        .printValueLine(name)
        .printValueLine(value)
        .done()
        .toString();
  }

  public static @NonNull List<@NonNull GqlArgument> parse(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens) {
    // With no opening parenthesis there are no arguments, so the empty list is returned and
    // callers can invoke this whether or not arguments follow.
    if (!tokens.tryConsumeFirst(GqlPunctuator.openParen))
      return Collections.emptyList();
    @NonNull ArrayList<@NonNull GqlArgument> results = new ArrayList<>();
    // Each pass reads a name, a colon and a value, and the loop ends only when a closing
    // parenthesis is consumed. For example, `( id : 5 )` gives one argument printed as id=5, and
    // `()` gives an empty list.
    while (!tokens.tryConsumeFirst(GqlPunctuator.closeParen)) {
      @NonNull GqlName name = tokens.consumeFirst(GqlName.class);
      tokens.consumeFirst(GqlPunctuator.colon);
      @NonNull GqlValue value = GqlValue.parse(tokens);
      results.add(new GqlArgument(name.name(), value));
    }
    return CollectionUtil.toReadOnlyList(results);
  }

}
