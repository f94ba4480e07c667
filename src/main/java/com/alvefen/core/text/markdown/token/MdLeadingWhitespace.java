/*
 * Captures the whitespace run at the start of the stream as a token and derives an indentation
 * width from it. matches only applies when isStreamAtStart reports true and the first buffered
 * code point is whitespace, and it completes once a non-whitespace code point arrives or the
 * stream ends. parse then copies just the whitespace, leaving the first non-whitespace code point
 * in the buffer, and the constructor computes the width once, expanding tabs. Equality and hashing
 * rest on the raw text.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Leading whitespace is one or more whitespace characters at the beginning of a line.
 */
public class MdLeadingWhitespace implements MdToken {
  private final @NonNull @UnknownKeyFor @Initialized String text;
  /**
   * Indentation width with tab stops every four columns, computed once in the constructor.
   */
  private final @NonNull @UnknownKeyFor @Initialized int amount;

  public MdLeadingWhitespace(@NonNull @UnknownKeyFor @Initialized String text) {
    this.text = text;
    
    int amount = 0;
    // A tab advances to the next multiple of four and any other char adds one. Trace for " \t ":
    // 1, then (1/4+1)*4 = 4, then 5; "\t\t" gives 4 then 8.
    for (char ch:text.toCharArray())
      if (ch == '\t')
        amount = (amount/4 + 1)*4;
      else
        amount++;
    this.amount = amount;
  }

  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean isSeparator() {
    return true;
  }

  public @NonNull @UnknownKeyFor @Initialized int indentAmount() {
    return amount;
  }
  
  public @NonNull @UnknownKeyFor @Initialized String text() {
    return text;
  }

  @SideEffectFree
  @Override
  public @NonNull @UnknownKeyFor @Initialized String toString() {
    return "LeadingWs[" + amount + "]";
  }

  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized int hashCode() {
    // Hashing the text alone matches equals, which compares only text; amount needs no part since
    // it is derived from text.
    return text.hashCode();
  }

  @EnsuresNonNullIf(expression = { "#1" }, result = true)
  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
    return obj instanceof MdLeadingWhitespace that && that.text.equals(this.text);
  }
  
  public final static @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser =
          new SaTokenParser<>() {
    @Override
    public @SideEffectFree @NonNull @UnknownKeyFor @Initialized String toString() {
      return "LeadingWhitespace";
    }

    @Override
    public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      if (!state.isStreamAtStart())
        return Match.no;
      
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      
      if (!Character.isWhitespace(buffer.peek(0)))
        return Match.no;
      
      // Yes when the newest code point is not whitespace, meaning the run has ended, or when no
      // more input follows; otherwise the run may still grow. For "  a" the answers are possible,
      // possible, yes.
      if (state.isStreamAtEnd() || !Character.isWhitespace(buffer.peek(buffer.size()-1)))
        return Match.yes;
      else
        return Match.possible;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      @NonNull StringBuilder sb = new StringBuilder(buffer.size());
      // Stops at the first non-whitespace code point, so the letter that completed the match stays
      // in the buffer for the next token.
      while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
        sb.appendCodePoint(buffer.read());
      return new MdLeadingWhitespace(sb.toString());
    }
  };
}
