/*
 * Models a GraphQL mutation operation and parses it from either of two forms. One is the mutation
 * keyword followed by an optional name, variable definitions, directives and a selection set; the
 * other is a bare selection set that opens with a brace. Variable definitions are kept in a
 * read-only map keyed by variable name, and directives in one keyed by text. toString summarises
 * the name and directives. print then adds an underlined, indented section for the variable
 * definitions when any exist, and another for the selection set.
 */
package com.alvefen.support.graphql;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.MutableTypedList;
import com.alvefen.support.graphql.token.GqlName;
import com.alvefen.support.graphql.token.GqlPunctuator;
import com.alvefen.support.graphql.token.GqlToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class GqlMutation implements TextPrintable {
  public static final @NonNull GqlName token = new GqlName("mutation");
  /**
   * Null for an anonymous mutation, including one parsed from a bare selection set.
   */
  private final @Nullable String name; 
  private final @NonNull Map<@NonNull String, @NonNull GqlVariableDefinition> varDefs; 
  private final @NonNull Map<@NonNull String, @NonNull GqlDirective> directives;
  private final @NonNull GqlSelectionSet selectionSet;
  
  public GqlMutation(
      @Nullable GqlName name, 
      @NonNull List<@NonNull GqlVariableDefinition> varDefs, 
      @NonNull List<@NonNull GqlDirective> directives,
      @NonNull GqlSelectionSet selectionSet) {
    // Only the token's text is kept, so a null token leaves the name null.
    this.name = name == null ? null : name.name();
    this.varDefs = CollectionUtil.toReadOnlyMap(varDefs, GqlVariableDefinition::variableName);
    this.directives = CollectionUtil.toReadOnlyMap(directives, GqlDirective::text);
    this.selectionSet = selectionSet;
  }

  @SideEffectFree
  @Override
  public @NonNull String toString() {
    @NonNull TextPrinter out = TextPrinter.forClass(getClass())
        .printValueLine(this.name)
        ;
    for (GqlDirective value : directives.values()) {
      out.printValueLine(value.toString());
    }    
    return out.done().toString();
  }
  
  @Override
  public void print(@NonNull ActorContext ctx, @NonNull TextPrinter out, @NonNull Level level) {
    out.println(toString());
    if (!varDefs.isEmpty()) {
      out.startFormat(Indent.format);
      out.startStyle(ConsoleStyle.Underline.on).println("Variable Definitions");
      for (GqlVariableDefinition value : this.varDefs.values()) {
        out.println(level,value);
      }
      out.endFormat();
      // A blank line separates the variable-definition section from the selection-set section that
      // follows.
      out.println();
    }
    if (selectionSet != null) {
      out.startFormat(Indent.format);
      out.startStyle(ConsoleStyle.Underline.on).println("SelectionSet");
      out.println(level,selectionSet);
      out.endFormat();      
    }
  }

  /**
   * Parse a mutation introduced by the 'mutation' key word, or a bare
   * selection set; returns null when neither is found.
   */
  public static @Nullable GqlMutation tryParse(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens) {
    if (tokens.tryConsumeFirst(token)) {
      // The name is optional: for `mutation { ... }` this returns null, and the following tokens
      // go on to the variable-definition and directive parsers.
      @Nullable GqlName name = tokens.tryConsumeFirst(GqlName.class);
      // Variable definitions are read before directives, matching the order of the operation
      // grammar.
      @NonNull List<@NonNull GqlVariableDefinition> varDefs = GqlVariableDefinition.parseList(tokens);
      @NonNull List<@NonNull GqlDirective> directives = GqlDirective.parseList(tokens);
      @NonNull GqlSelectionSet selectionSet = GqlSelectionSet.parse(tokens);
      return new GqlMutation(name, varDefs, directives, selectionSet);
    }
    // Without the keyword, a leading brace is still accepted as an anonymous mutation with empty
    // variable and directive lists; any other first token makes the method return null.
    if (tokens.tryPeekFirst() == GqlPunctuator.openBrace) {
      @NonNull GqlSelectionSet selectionSet = GqlSelectionSet.parse(tokens);
      return new GqlMutation(null, Collections.emptyList(), Collections.emptyList(), selectionSet);
    }
    
    return null;
  }

}
