/*
 * Defines two token parser sets for format strings, differing only in which token parsers they
 * include. The standard set recognises escaped values, annotations and variables. The withValues
 * set also recognises literal values. Both override collapseToken so that escaped-value and
 * whitespace tokens are not kept as tokens; their text is added to the parser state's extra text
 * instead. handleExtra then turns any pending extra text into an SsdRawTextToken.
 */
package com.alvefen.core.text.ssd.impl;

import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdAnnotationToken;
import com.alvefen.core.text.ssd.token.SsdBooleanToken;
import com.alvefen.core.text.ssd.token.SsdDataToken;
import com.alvefen.core.text.ssd.token.SsdDecimalToken;
import com.alvefen.core.text.ssd.token.SsdEscapedValueToken;
import com.alvefen.core.text.ssd.token.SsdRawTextToken;
import com.alvefen.core.text.ssd.token.SsdTextToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.ssd.token.SsdVariableToken;
import com.alvefen.core.text.ssd.token.SsdWhitespaceToken;
import com.alvefen.core.util.SaArrayList;

import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public interface FormatStringParser {

  /**
   * Holds only three parsers: escaped values, annotations and variables.
   */
  public static final ParserSet<SsdToken> standard = new ParserSet<SsdToken>(Arrays.asList(new SaTokenParser[]{SsdEscapedValueToken.parser,SsdAnnotationToken.parser,SsdVariableToken.parser})) {
    @Override
    @SideEffectFree
    public @NonNull String toString() {
      return "StandardFormatStringParser";
    }

    @Override
    protected boolean collapseToken(ParserSpi<SsdToken> state,SsdToken token) {
      // An escaped value contributes only its text, and returning true marks the token as
      // collapsed, so it reaches the output as raw text rather than as an escape token.
      if (token instanceof SsdEscapedValueToken escaped) {
        state.addExtra(escaped.text());
        return true;
      }
      if (token instanceof SsdWhitespaceToken ws) {
        state.addExtra(ws.text());
        return true;
      }
      return false;
    }

    @Override
    protected @Nullable SsdToken handleExtra(ParserSpi<SsdToken> state) {
      // tryConsumeExtra gives null when no text is pending, and then no token is produced.
      @Nullable String extra = state.tryConsumeExtra();
      if (extra != null)
        return new SsdRawTextToken(extra);
      return null;
    }
  };

  /**
   * Adds literal parsers to the standard three: one per value from SsdBooleanToken.streamValues,
   * text, base64, base64-url and hex data, decimals, and whitespace.
   */
  public static final ParserSet<SsdToken> withValues = new ParserSet<>(new SaArrayList<SaTokenParser<? extends SsdToken>>()
      .addItem(SsdEscapedValueToken.parser)
      .addFromStream(SsdBooleanToken.streamValues().map(SsdBooleanToken::parser))
      .addItem(SsdTextToken.parser)
      .addItem(SsdDataToken.b64Parser)
      .addItem(SsdDataToken.b64UrlParser)
      .addItem(SsdDataToken.hexParser)
      .addItem(SsdDecimalToken.parser)
      .addItem(SsdWhitespaceToken.parser)
      .addItem(SsdAnnotationToken.parser)
      .addItem(SsdVariableToken.parser)) {
    @Override
    @SideEffectFree
    public @NonNull String toString() {
      return "FormatStringParserWithValues";
    }

    @Override
    protected boolean collapseToken(ParserSpi<SsdToken> state,SsdToken token) {
      // Collapses the same way as the standard set, so escaped values and whitespace still end up
      // as raw text rather than as typed tokens.
      if (token instanceof SsdEscapedValueToken escaped) {
        state.addExtra(escaped.text());
        return true;
      }
      if (token instanceof SsdWhitespaceToken ws) {
        state.addExtra(ws.text());
        return true;
      }
      return false;
    }

    @Override
    protected @Nullable SsdToken handleExtra(ParserSpi<SsdToken> state) {
      @Nullable String extra = state.tryConsumeExtra();
      if (extra != null)
        return new SsdRawTextToken(extra);
      return null;
    }
  };
}
