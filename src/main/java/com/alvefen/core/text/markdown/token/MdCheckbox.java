/*
 * Recognises a task checkbox of exactly four code points, '[', a mark, ']' and whitespace, at the
 * line's first token, and yields a token recording whether the mark was a space or not. matches
 * checks the buffer one position per size, answering possible for each valid prefix and yes at the
 * fourth code point, while parse reads the mark and consumes the brackets and all following
 * whitespace. Equality and hashing depend only on the checked flag.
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

/**
 * A Checkbox is formed from '[', then a space for 'not checked' or an 'x' or 'X'
 * for "checked", then ']' followed by whitespace.
 */
public class MdCheckbox implements MdToken {
  /**
   * True when the mark between the brackets was 'x' or 'X' as accepted by matches; false for a
   * space.
   */
  private final @NonNull @UnknownKeyFor @Initialized boolean checked;
  
  public MdCheckbox(@NonNull @UnknownKeyFor @Initialized boolean checked) {
    this.checked = checked;
  }

  public @NonNull @UnknownKeyFor @Initialized boolean checked() {
    return checked;
  }

  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean isSeparator() {
    return true;
  }

  @SideEffectFree
  @Override
  public @NonNull @UnknownKeyFor @Initialized String toString() {
    // Shows "MdCheckbox[x]" for checked and "MdCheckbox[]" for unchecked boxes.
    return "MdCheckbox[" + (checked ? "x" : "") + "]";
  }

  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized int hashCode() {
    return Objects.hash(getClass(), checked);
  }

  @EnsuresNonNullIf(expression = { "#1" }, result = true)
  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
    return obj instanceof MdCheckbox that && that.checked == this.checked;
  }
  
  public final static @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser =
          new SaTokenParser<>() {
    @Override
    public @SideEffectFree @NonNull @UnknownKeyFor @Initialized String toString() {
      return "MdCheckbox";
    }

    @Override
    public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      if (!MdUtil.isFirstToken(state))
        return Match.no;
      
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      int size = buffer.size();
      int ch = buffer.peek(size-1);
      // Every step below also requires that isStreamAtEnd reports false; otherwise the answer is
      // no, so a stream ending in "[x]" with no whitespace after it is not a checkbox.
      boolean done = state.isStreamAtEnd();
      
      // Positions are checked by buffer size: size 1 must be '[', size 2 a space, 'x' or 'X', size
      // 3 ']', size 4 whitespace. For "[X] " the answers run possible, possible, possible, yes.
      if (size == 1)
        if (ch == '[' && !done)
          return Match.possible;
        else
          return Match.no;
      
      if (size == 2)
        if ((ch == ' ' || ch == 'x' || ch == 'X') && !done)
          return Match.possible;
        else
          return Match.no;
      
      if (size == 3)
        if (ch == ']' && !done)
          return Match.possible;
        else
          return Match.no;
      
      if (size == 4)
        if (Character.isWhitespace(ch) && !done)
          return Match.yes;
        else
          return Match.no;
      
      // A buffer longer than four code points can no longer be a checkbox.
      return Match.no;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      // Skips '[', reads the mark, then skips ']'; this relies on matches having confirmed the
      // fixed four-position layout.
      buffer.skip(1);
      int ch = buffer.read();
      buffer.skip(1);
      while (buffer.hasMore() && Character.isWhitespace(buffer.peek()))
        buffer.skip(1);
      
      // Any mark other than a space counts as checked, so 'x' and 'X' both give true.
      return new MdCheckbox(ch != ' ');
    }
  };
}
