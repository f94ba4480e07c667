/*
 * Wraps a byte array as a typed SSD value token and supplies three parsers that read it from
 * quoted literals: standard base64, URL-safe base64 and hex. Each parser checks characters against
 * its own predicate and decodes the collected text into a ByteArray through the matching
 * TextCodec. Whichever parser built it, the token renders its text as base64url.
 */
package com.alvefen.core.text.ssd.token;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.text.parser.ParserSpi;
import com.alvefen.core.type.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdDataToken implements SsdTypedValueToken<ByteArray> {
    private final @NonNull ByteArray data;

    public SsdDataToken(@NonNull ByteArray data) {
        this.data = data;
    }

    @Override
    public @NonNull ByteArray value() {
        return data;
    }

    @Override
    public @NonNull String textValue() {
        // Whichever parser produced the token, text output uses base64url, so a value read from an
        // x'...' hex literal comes back in the URL-safe base64 alphabet, not as hex.
        return data.read(TextCodec.base64url);
    }

    @Override
    public @NonNull Type<ByteArray> valueType() {
        return ByteArray.rawType;
    }

    @Override
    public @NonNull String toString() {
        return "data[" + data + "]";
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SsdDataToken) {
            // Equality and hashCode both defer to the wrapped ByteArray, which keeps the two
            // consistent.
            return ((SsdDataToken)obj).data.equals(data);
        }
        return false;
    }
    /**
     * The prefix b64' opens the literal and the quote character is passed as the last argument.
     * The predicate admits letters, digits, whitespace and + / =, and any whitespace reaches the
     * standard base64 codec as read, unlike the URL-safe parser below.
     */
    public static final @NonNull SsdParser b64Parser = new SsdParser("b64'",(idx,ch)->
            Character.isLetterOrDigit(ch)
            || Character.isWhitespace(ch)
            || ch == '+'
            || ch == '/'
            || ch == '=', (int)'\'') {

        @Override
        public @NonNull String toString() {
            return "b64";
        }

        @Override
        protected @NonNull SsdDataToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String text) {
            return new SsdDataToken(ByteArray.valueOf(TextCodec.base64,text));
        }

    };
    public static final @NonNull SsdParser b64UrlParser = new SsdParser("b64url'",(idx,ch)->
            Character.isLetterOrDigit(ch)
            || Character.isWhitespace(ch)
            || ch == '-'
            || ch == '_'
            || ch == '=' | ch=='\n', (int)'\'') {

        @Override
        public @NonNull String toString() {
            return "b64url";
        }

        @Override
        protected @NonNull SsdDataToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String text) {
            // Whitespace admitted by the predicate is stripped before decoding, so a literal
            // wrapped over several lines decodes as one string.
            text = text.replaceAll("[ \t\r\n]","");
            return new SsdDataToken(ByteArray.valueOf(TextCodec.base64url,text));
        }

    };

    /**
     * Only hex digits of either case are admitted, with no whitespace, so the text after x' is
     * handed straight to the hex codec.
     */
    public static final @NonNull SsdParser hexParser = new SsdParser("x'",(idx,ch)->
            (ch>='0'&&ch<='9') || (ch>='A'&&ch<='F') || (ch>='a'&&ch<='f')
            , (int)'\'') {

        @Override
        public @NonNull String toString() {
            return "hex";
        }

        @Override
        protected @NonNull SsdDataToken toToken(@NonNull ParserSpi<SsdToken> state, @NonNull String text) {
            return new SsdDataToken(ByteArray.valueOf(TextCodec.hex,text));
        }

    };

}
