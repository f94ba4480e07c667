/*
 * Recognises a header marker, a run of '#' at the line's first token followed by a space, and
 * produces a token carrying the number of '#' as its level. matches answers possible while '#'
 * keeps arriving and yes on a space after at least one code point; parse counts the leading '#'
 * and consumes the whitespace after them. Equality and hashing use the level only.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;

import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MdHeader implements MdToken {
  /**
   * Number of '#' counted by parse, e.g. 3 for "### Title"; at least 1 when built after a
   * successful match, because the first code point must be '#'.
   */
  private final @NonNull @UnknownKeyFor @Initialized int level;

  public MdHeader(@NonNull @UnknownKeyFor @Initialized int level) {
    this.level = level;
  }

  public @NonNull @UnknownKeyFor @Initialized int level() {
    return level;
  }

  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean isSeparator() {
    return true;
  }

  @SideEffectFree
  @Override
  public @NonNull @UnknownKeyFor @Initialized String toString() {
    return "MdHeader[" + level + "]";
  }

  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized int hashCode() {
    return Objects.hash(getClass(), level);
  }

  @EnsuresNonNullIf(expression = { "#1" }, result = true)
  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
    return obj instanceof MdHeader that && that.level == this.level;
  }
  
  public final static @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser =
          new SaTokenParser<>() {
    @Override
    public @SideEffectFree @NonNull @UnknownKeyFor @Initialized String toString() {
      return "MdHeader";
    }

    @Override
    public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      if (!MdUtil.isFirstToken(state))
        return Match.no;
      
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      int size = buffer.size();

      // Only the newest code point is tested: '#' keeps the match open, and a space at size 2 or
      // later completes it, so "## " gives possible, possible, yes. A space as the very first code
      // point fails the size check and is rejected.
      if (buffer.peek(size-1) == '#')
        return Match.possible;
      else if (size > 1 && buffer.peek(size-1) == ' ')
        return Match.yes;
      else
        return Match.no;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      int count = 0;
      // Each '#' is consumed and counted; the loop stops at the first other code point, where the
      // whitespace skip below begins.
      while (buffer.hasMore() && buffer.peek() == '#') {
        buffer.skip(1);
        count++;
      }
      // Skip whitespace after '#'s
      while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
        buffer.skip(1);
      return new MdHeader(count);
    }
  };
}
