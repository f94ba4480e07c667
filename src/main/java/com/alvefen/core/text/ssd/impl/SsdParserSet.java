/*
 * Builds the token parser set for SSD content. It covers comments, whitespace, text, variables,
 * one parser per operation and per boolean value, base64-url and hex data, null, annotations,
 * decimals and references. collapseToken drops comment tokens, and handleExtra emits any extra
 * text the parser state holds as an SsdRawTextToken.
 */
package com.alvefen.core.text.ssd.impl;

import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdAnnotationToken;
import com.alvefen.core.text.ssd.token.SsdBooleanToken;
import com.alvefen.core.text.ssd.token.SsdComment;
import com.alvefen.core.text.ssd.token.SsdDataToken;
import com.alvefen.core.text.ssd.token.SsdDecimalToken;
import com.alvefen.core.text.ssd.token.SsdNullToken;
import com.alvefen.core.text.ssd.token.SsdOperationToken;
import com.alvefen.core.text.ssd.token.SsdRawTextToken;
import com.alvefen.core.text.ssd.token.SsdReferenceToken;
import com.alvefen.core.text.ssd.token.SsdTextToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.ssd.token.SsdVariableToken;
import com.alvefen.core.text.ssd.token.SsdWhitespaceToken;
import com.alvefen.core.util.SaArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SsdParserSet extends ParserSet<SsdToken> {

  public SsdParserSet() {
    // Compared with FormatStringParser.withValues, this set adds comment, operation, null and
    // reference parsers. It has no plain base64 or escaped-value parser.
    super(new SaArrayList<SaTokenParser<? extends SsdToken>>()
    .addItem(SsdComment.parser)
    .addItem(SsdWhitespaceToken.parser)
    .addItem(SsdTextToken.parser)
    .addItem(SsdVariableToken.parser)
    .addFromStream(SsdOperationToken.streamValues().map(SsdOperationToken::parser))
    .addFromStream(SsdBooleanToken.streamValues().map(SsdBooleanToken::parser))
    .addItem(SsdDataToken.b64UrlParser)
    .addItem(SsdDataToken.hexParser)
    .addItem(SsdNullToken.parser)
    .addItem(SsdAnnotationToken.parser)
    .addItem(SsdDecimalToken.parser)
    .addItem(SsdReferenceToken.parser));
  }

  @Override
  @SideEffectFree
  public @NonNull String toString() {
    return "SsdParser";
  }

  @Override
  protected boolean collapseToken(ParserSpi<SsdToken> state, SsdToken token) {
    // Comments are collapsed without calling addExtra, unlike the format-string sets, so their
    // text never becomes raw text; every other token is kept.
    if (token instanceof SsdComment) {
      return true;
    }
    return false;
  }

  @Override
  protected @Nullable SsdToken handleExtra(ParserSpi<SsdToken> state) {
    // A null result from tryConsumeExtra means no text is pending, and then no token is produced.
    @Nullable String extra = state.tryConsumeExtra();
    if (extra != null) {
      return new SsdRawTextToken(extra);
    }
    return null;
  }
}
