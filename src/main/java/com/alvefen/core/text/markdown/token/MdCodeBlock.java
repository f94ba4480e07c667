/*
 * Recognises a code block opened by three backticks at the line's first token and captures
 * everything after them as one token. matches confirms a backtick at each of the first three
 * positions and then keeps answering possible until isStreamAtEnd reports true, so the match only
 * completes at the end of the stream. parse drops the backticks and copies the rest of the buffer
 * verbatim; that captured text is both the token's value and its equality key.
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

public class MdCodeBlock implements MdToken {
  /**
   * Everything after the opening backticks, including any later backticks or trailing text still
   * in the buffer.
   */
  private final @NonNull @UnknownKeyFor @Initialized String format;

  public MdCodeBlock(@NonNull @UnknownKeyFor @Initialized String format) {
    this.format = format;
  }

  public @NonNull @UnknownKeyFor @Initialized String text() {
    return format;
  }

  @SideEffectFree
  @Override
  public @NonNull @UnknownKeyFor @Initialized String toString() {
    return "MdCode[" + format + "]";
  }

  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized int hashCode() {
    return Objects.hash(getClass(),format);
  }

  @EnsuresNonNullIf(expression = { "#1" }, result = true)
  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
    return obj instanceof MdCodeBlock that && that.format.equals(this.format);
  }
  
  public final static @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser =
          new SaTokenParser<>() {
    @Override
    public @SideEffectFree @NonNull @UnknownKeyFor @Initialized String toString() {
      return "MdCode";
    }

    @Override
    public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      if (!MdUtil.isFirstToken(state))
        return Match.no;
      
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      int size = buffer.size();

      // With exactly three code points and no more input, a third backtick completes the match,
      // giving a block whose format is empty.
      if (size == 3 && state.isStreamAtEnd())
        if (buffer.peek(size-1) == '`')
          return Match.yes;
        else
          return Match.no;
      
      // Sizes 1 to 3 each need a backtick at the newest position, so "``x" is rejected at size 3.
      if (size <= 3)
        if (buffer.peek(size-1) == '`')
          return Match.possible;
        else
          return Match.no;
            
      /*
       * Read all of the rest of the codeblock content.
       */
      
      if (state.isStreamAtEnd())
        return Match.yes;
      else
        return Match.possible;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      @NonNull StringBuilder sb = new StringBuilder();
      // Drops the three backticks confirmed by matches; the loop then appends every remaining code
      // point, e.g. "```java" at the end of the stream yields format "java".
      buffer.skip(3);
      while (buffer.hasMore())
        sb.appendCodePoint(buffer.read());
      return new MdCodeBlock(sb.toString());
    }
  };
}
