/*
 * Reports whether a token about to be parsed has nothing before it but leading whitespace: no
 * earlier token other than an MdLeadingWhitespace, and no unmatched text pending in the parser
 * state.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.ssd.token.SsdToken;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

abstract class MdUtil {
    @NonNull static boolean isFirstToken(@NonNull ParserSpi<SsdToken> state) {
        @Nullable SsdToken lastToken = state.tryGetLastToken();
        if ((lastToken == null || lastToken instanceof MdLeadingWhitespace) && state.extra().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }
}
