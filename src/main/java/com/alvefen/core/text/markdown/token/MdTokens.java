/*
 * Assembles the Markdown parser set from the style-marker parsers, the Markdown block and inline
 * parsers and several SSD token parsers. The list is built once when the class is initialized and
 * passed to a ParserSet subclass. Its handleExtra turns the pending text that the parse state
 * holds as extra into raw text tokens. The toString override only labels the set.
 */
package com.alvefen.core.text.markdown.token;

import com.alvefen.core.text.parser.ParserSet;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.text.parser.SaTokenParser;
import com.alvefen.core.text.ssd.token.SsdAnnotationToken;
import com.alvefen.core.text.ssd.token.SsdDataToken;
import com.alvefen.core.text.ssd.token.SsdEscapedValueToken;
import com.alvefen.core.text.ssd.token.SsdRawTextToken;
import com.alvefen.core.text.ssd.token.SsdToken;
import com.alvefen.core.text.ssd.token.SsdVariableToken;
import com.alvefen.core.util.SaArrayList;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class MdTokens {
    /**
     * The insertion order here is the order in which ParserSet receives the parsers. The style
     * parsers come first in MdStyleType declaration order, the SSD data, variable and annotation
     * parsers follow, then the Markdown parsers, and the escaped-value parser is last.
     */
    private static final @NonNull @UnknownKeyFor @Initialized SaArrayList<@UnknownKeyFor @NonNull @Initialized SaTokenParser<@UnknownKeyFor @NonNull @Initialized SsdToken>> childParsers =
        new SaArrayList<SaTokenParser<SsdToken>>()
            .addFromStream(MdStyleType.streamValues().map(MdStyleType::parser))
            .addItem(SsdDataToken.b64Parser)
            .addItem(SsdDataToken.b64UrlParser)
            .addItem(SsdDataToken.hexParser)
            .addItem(SsdVariableToken.parser)
            .addItem(SsdAnnotationToken.parser)
            .addItem(MdLeadingWhitespace.parser)
            .addItem(MdHeader.parser)
            .addItem(MdBullet.parser)
            .addItem(MdNumericalBullet.parser)
            .addItem(MdCodeBlock.parser)
            .addItem(MdQuoteBlock.parser)
            .addItem(MdCheckbox.parser)
            .addItem(MdEmoji.parser)
            .addItem(MdLink.parser)
            .addItem(MdLine.parser)
            .addItem(SsdEscapedValueToken.parser)
            ;

    public static final @NonNull @UnknownKeyFor @Initialized ParserSet<@UnknownKeyFor @NonNull @Initialized SsdToken> parserSet = new ParserSet<SsdToken>(childParsers) {
        @Override
        @SideEffectFree
        public @NonNull @UnknownKeyFor @Initialized String toString() {
            return "Markdown[]";
        }

        @Override
        protected @Nullable @UnknownKeyFor @Initialized SsdToken handleExtra(@NonNull @UnknownKeyFor @Initialized ParserSpi<@UnknownKeyFor @NonNull @Initialized SsdToken> state) {
            // When tryConsumeExtra returns null, no token is made and null is returned; any other
            // string becomes a single SsdRawTextToken.
            @Nullable String extra = state.tryConsumeExtra();
            if (extra != null)
                return new SsdRawTextToken(extra);
            return null;
        }
    };


}
