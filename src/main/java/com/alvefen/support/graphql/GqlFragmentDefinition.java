/*
 * Models a named GraphQL fragment definition, `fragment Name on Type @dirs { ... }`, and parses
 * one from the front of a token list. tryParse first checks for the fragment keyword and returns
 * null without it. It then reads the parts in fixed order through GqlType, GqlDirective and
 * GqlSelectionSet. toString summarises the name, type condition, selection count and directives,
 * and print adds the selection set indented beneath.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlFragmentDefinition implements TextPrintable {
  public static final @NonNull GqlName token = new GqlName("fragment");
  private @NonNull String fragmentName;
  private @NonNull GqlType typeCondition; 
  private final @NonNull Map<@NonNull String, @NonNull GqlDirective> directives;
  private final @NonNull GqlSelectionSet selectionSet;
  
  public GqlFragmentDefinition(
      @NonNull String fragmentName, 
      @NonNull GqlType typeCondition,
      @NonNull List<@NonNull GqlDirective> directives,
      @NonNull GqlSelectionSet selectionSet) {
    this.fragmentName = fragmentName;
    this.typeCondition = typeCondition;
    this.selectionSet = selectionSet;
    this.directives = CollectionUtil.toReadOnlyMap(directives, GqlDirective::text);
  }

  @SideEffectFree
  @Override
  public @NonNull String toString() {
    @NonNull TextPrinter out = TextPrinter.forClass(getClass())
        .printValueLine(this.fragmentName)
        .printValueLine(this.typeCondition)
        .printKeyValueLine("size", selectionSet.size())
        ;
    for (@NonNull GqlDirective value : directives.values())
      out.printValueLine(value);
    return out.done().toString();    
  }
  
  @Override
  public void print(
      @NonNull ActorContext ctx, 
      @NonNull TextPrinter out,
      @NonNull Level level) {
    out.println(toString());
    if (selectionSet != null) {
      out
          .startFormat(Indent.format)
          .println(level, selectionSet)
          .endFormat();
    }
  }

  /**
   * Parse a fragment definition.
   * @param tokens
   * @return The parsed fragment, or null if the first token is not 'fragment'
   */
  public static final @Nullable GqlFragmentDefinition tryParse(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens) {
    if (tokens.tryConsumeFirst(token)) {
      @NonNull GqlName name = tokens.consumeFirst(GqlName.class);
      // The word on is required between the fragment name and the type condition, and it is
      // matched as an ordinary GqlName.
      tokens.consumeFirst(new GqlName("on"));
      @NonNull GqlType typeCondition = GqlType.parse(tokens);
      @NonNull List<@NonNull GqlDirective> directives = GqlDirective.parseList(tokens);
      // A definition always has a selection set, so unlike a field there is no brace check before
      // this call.
      @NonNull GqlSelectionSet selectionSet = GqlSelectionSet.parse(tokens);
      return new GqlFragmentDefinition(name.name(), typeCondition, directives, selectionSet);
    } else
      return null;
  }

}
