/*
 * Recognises a ':key:' shortcode at any position, since unlike the line-start tokens it never
 * consults MdUtil.isFirstToken, and turns it into a token holding the key. The constructor looks
 * the key up in a static table filled during class initialisation and keeps the result, so text()
 * returns the mapped emoji when one exists and falls back to the ':key:' form otherwise. matches
 * accepts a colon, then letters, digits or underscores, and completes on the closing colon; parse
 * extracts the code points between the colons. Equality and hashing use the key alone.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MdEmoji implements MdToken {
  private final @NonNull @UnknownKeyFor @Initialized String emojiKey;
  /**
   * Looked-up value for emojiKey, or null when the key is not in keyMap; tryGetEmoji returns this
   * null as is.
   */
  private final @Nullable @UnknownKeyFor @Initialized String emoji;

  public MdEmoji(@NonNull @UnknownKeyFor @Initialized String emojiKey) {
    this.emojiKey = emojiKey;
    this.emoji = keyMap.get(this.emojiKey);
  }

  private static @NonNull @UnknownKeyFor @Initialized Map<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> keyMap(){
    // Builds the lookup table from shortcode names to emoji strings; it holds a single entry,
    // keyed "grinning_face".
    HashMap<@NonNull @UnknownKeyFor @Initialized String, @NonNull @UnknownKeyFor @Initialized String> out = new HashMap<>(100);
    
    out.put("grinning_face", Character.toString(Character.codePointAt("\uD83D\uDE00",0)));
    
    return out;
    
  }
  /**
   * Static initialisation fills this table before any constructor runs, so the lookup in the
   * constructor always sees the populated map.
   */
  private static final @NonNull @UnknownKeyFor @Initialized Map<@UnknownKeyFor @NonNull @Initialized String, @UnknownKeyFor @NonNull @Initialized String> keyMap = keyMap();
          
  
  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean isSeparator() {
    return true;
  }

  public @NonNull @UnknownKeyFor @Initialized String emojiKey() {
    return emojiKey;
  }
  
  public @Nullable @UnknownKeyFor @Initialized String tryGetEmoji() {
    return emoji;
  }

  public @NonNull @UnknownKeyFor @Initialized String text() {
    // Unknown keys round-trip: for key "smile" with no table entry this returns ":smile:".
    if (emoji!=null)
      return emoji;
    else
      return ":" + emojiKey + ":";
  }

  @SideEffectFree
  @Override
  public @NonNull @UnknownKeyFor @Initialized String toString() {
    // Repeats the table lookup instead of reading the emoji field; both give the same value
    // because nothing in this class writes to keyMap after keyMap() builds it.
    @Nullable String str = keyMap.get(emojiKey);
    if (str != null)
      return "MdEmoji[" + emojiKey + "] " + str;
    else
      return "MdEmoji[" + emojiKey + "]";
  }

  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized int hashCode() {
    return Objects.hash(getClass(), emojiKey);
  }

  @EnsuresNonNullIf(expression = { "#1" }, result = true)
  @Pure
  @Override
  public @NonNull @UnknownKeyFor @Initialized boolean equals(@Nullable @UnknownKeyFor @Initialized Object obj) {
    
    return obj instanceof MdEmoji that && that.emojiKey.equals(this.emojiKey);
  }
  
  public final static @NonNull @UnknownKeyFor @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken> parser =
          new SaTokenParser<>() {
    @Override
    public @SideEffectFree @NonNull @UnknownKeyFor @Initialized String toString() {
      return "MdEmoji";
    }

    @Override
    public SaTokenParser.@NonNull @UnknownKeyFor @Initialized Match matches(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      int size = buffer.size();
      // Only the newest code point is judged, the earlier ones having been checked at smaller
      // sizes.
      int ch = buffer.peek(size-1);
      boolean done = state.isStreamAtEnd();
      // A leading ':' with more input still to come opens a candidate; a lone ':' when
      // isStreamAtEnd reports true does not.
      if (size == 1)
        if (ch == ':' && !done)
          return Match.possible;
        else
          return Match.no;

      // While more input follows, the first key character must be a letter, digit or underscore,
      // which rules out an empty key as in "::"; when it passes, or when the stream has ended,
      // evaluation falls through to the general checks below.
      if (size == 2)
        if (!Character.isLetterOrDigit(ch) && ch != '_' && !done)
          return Match.no;
        
      // A later ':' closes the shortcode, key characters keep it open, and anything else ends it.
      // Trace for ":ok:": ':' possible, 'o' possible, 'k' possible, ':' yes.
      if (ch == ':')
        return Match.yes;
      else if (Character.isLetterOrDigit(ch) || ch == '_')
        return Match.possible;
      else
        return Match.no;
    }

    @Override
    public @NonNull @UnknownKeyFor @Initialized SsdToken parse(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
      @NonNull BufferedCpReader buffer = state.parsingBuffer();
      // Capacity is the buffer size minus the two colons, which equals the key length when the
      // buffer holds exactly one shortcode.
      @NonNull StringBuilder key = new StringBuilder(buffer.size()-2);
      // Skips the opening colon; the loop then copies code points until the closing colon, which
      // it consumes but does not keep.
      buffer.skip(1);

      boolean done = false;
      while (!done && buffer.hasMore()) {
        int cp = buffer.read();
        if (cp == ':')
          done=true;
        else
          key.appendCodePoint(cp);
      }
      return new MdEmoji(key.toString());
    }
  };
}
