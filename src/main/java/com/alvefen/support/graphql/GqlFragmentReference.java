/*
 * Covers the two forms of fragment reference inside a GraphQL selection: a reference to a named
 * fragment, and an inline fragment with its own selections. parse chooses between them from the
 * first token. The word on or no leading name means an inline fragment, and any other name means a
 * named spread. The spread keeps only the fragment name. The inline form keeps an optional type
 * condition, directives keyed by text, and a selection set that print writes indented under its
 * summary.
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

public abstract class GqlFragmentReference {

  /**
   * A named spread holds only the fragment name and does not implement TextPrintable, so its
   * toString summary is its only text form.
   */
  public static class GqlFramentSpread
    extends GqlFragmentReference {
    
    private final @NonNull String fragmentName;
    
    public GqlFramentSpread(
        @NonNull String fragmentName) {
      this.fragmentName = fragmentName;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
      return TextPrinter.forClass(getClass())
          .printValueLine(fragmentName)
          .done()
          .toString();
    }
  }

  public static class GqlInlineFragment
    extends GqlFragmentReference 
    implements TextPrintable{
    
    private final @Nullable GqlType typeCondition; 
    private final @NonNull Map<@NonNull String, @NonNull GqlDirective> directives;
    private final @NonNull GqlSelectionSet selectionSet;
    
    public GqlInlineFragment(
        @Nullable GqlType typeCondition,
        @NonNull List<@NonNull GqlDirective> directives,
        @NonNull GqlSelectionSet selectionSet) {
      this.typeCondition = typeCondition;
      this.selectionSet = selectionSet;
      this.directives = CollectionUtil.toReadOnlyMap(directives, GqlDirective::text);
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
      @NonNull TextPrinter out = TextPrinter.forClass(getClass())
          .printValueLine(this.typeCondition)
          ;
      for (GqlDirective dir: this.directives.values())
        out.printValueLine(dir);
      return out.done().toString();    
    }
    
    @Override
    public void print(
        @NonNull ActorContext ctx, 
        @NonNull TextPrinter out,
        @NonNull Level level) {
      out.println(toString());
      if (selectionSet != null) {
        out.startFormat(Indent.format);
        out.println(level,selectionSet);
        out.endFormat();
      }
    }

  }
          
  
  /**
   * Parse a fragment reference: a named fragment spread, or an inline
   * fragment with an optional 'on' type condition.
   */
  public static final @NonNull GqlFragmentReference parse(
      @NonNull MutableTypedList<@NonNull GqlToken> tokens) {
    // Yields null when the first token is not a name, which sends parsing to the inline branch
    // with no type condition.
    @Nullable GqlName firstWord = tokens.tryConsumeFirst(GqlName.class);
    @Nullable GqlType type;
    if (firstWord != null) {
      // For `on User { name }` this branch is taken: on has been consumed, User becomes the type
      // condition, and parsing continues as an inline fragment.
      if (firstWord.name().equals("on")) {
        type = GqlType.parse(tokens);
      } else {
        // A spread returns right after its name and any directives that follow it. A selection
        // set is read only for inline fragments.
        GqlDirective.parseList(tokens);
        return new GqlFramentSpread(firstWord.name());
      }
    } else {
      // With no leading name, as in `{ id }` or `@skip(if: true) { id }`, the fragment has no type
      // condition.
      type = null;
    }
    @NonNull List<@NonNull GqlDirective> directives = GqlDirective.parseList(tokens);
    // An inline fragment always reads a selection set here, with no brace check first.
    @NonNull GqlSelectionSet selectionSet = GqlSelectionSet.parse(tokens);
    return new GqlInlineFragment(type,directives,selectionSet);
  } 
  
}
