/*
 * Represents one field of a GraphQL selection and parses it from the token list in grammar order:
 * optional alias, name, arguments, directives, then an optional nested selection set. Arguments
 * and directives are stored as read-only maps keyed by argument name and directive text. toString
 * gives a summary without the nested selections, and print writes that summary followed by the
 * selection set indented one step below it.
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
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlField
    implements TextPrintable {
  private final @Nullable String alias;
  private final @NonNull String name;
  private final @NonNull Map<@NonNull String,@NonNull GqlArgument> arguments;
  private final @NonNull Map<@NonNull String,GqlDirective> directives;
  /**
   * Null for a leaf field written without braces; print then writes only the summary line.
   */
  private final @Nullable GqlSelectionSet selectionSet;

  public GqlField(
      @Nullable String alias,
      @NonNull String name,
      @NonNull List<@NonNull GqlArgument> args,
      @NonNull List<@NonNull GqlDirective> directives,
      @Nullable GqlSelectionSet selectionSet) {
    this.alias = alias;
    this.name = name;
    this.arguments = CollectionUtil.toReadOnlyMap(args, GqlArgument::name);
    this.directives = CollectionUtil.toReadOnlyMap(directives, GqlDirective::text);
    this.selectionSet = selectionSet;
  }
  
  @SideEffectFree
  @Override
  public @NonNull String toString() {
    @NonNull TextPrinter out = TextPrinter.forClass(getClass())
        .printKeyValueLine("alias", alias) 
        .printValueLine(name); 
    for (GqlArgument value : arguments.values()) {
      out.printValueLine(value.toString());
    }
    for (GqlDirective value : directives.values()) {
      out.printValueLine(value.toString());
    }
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

  public static final @NonNull GqlField parse(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens) {
    // The first name is either the alias or the field name, and only a following colon tells
    // which.
    @NonNull GqlName nameToken = tokens.consumeFirst(GqlName.class);
    @Nullable String alias;
    @NonNull String name;
    // For `small: picture` the colon is consumed, so alias becomes small and name becomes picture;
    // for `picture` alone, alias stays null.
    if (tokens.tryConsumeFirst(GqlPunctuator.colon)) {
      alias = nameToken.name();
      name = tokens.consumeFirst(GqlName.class).name();
    } else {
      alias = null;
      name = nameToken.name();
    }
    // Both calls return empty lists when their opening token is absent, so a field without
    // arguments or directives passes straight through.
    @NonNull List<@NonNull GqlArgument> arguments = GqlArgument.parse(tokens);
    @NonNull List<@NonNull GqlDirective> directives = GqlDirective.parseList(tokens);
    @Nullable GqlSelectionSet selectionSet;
    // A selection set is read only when an opening brace comes next; the brace is only peeked here
    // and left in place for GqlSelectionSet.parse.
    if (tokens.tryPeekFirst() == GqlPunctuator.openBrace)
      selectionSet = GqlSelectionSet.parse(tokens);
    else
      selectionSet = null;
    return new GqlField(alias,name,arguments,directives,selectionSet);
  }

}
