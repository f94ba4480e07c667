/*
 * Reads JSON as a tree of pull readers. A root reader opens a parser over the text and consumes
 * the opening brace or bracket. Each call to next() then moves to one entry and exposes its label
 * and either a scalar value or a child reader for a nested object or array. Every child shares its
 * parent's parser and token stream, so a child must be read to its end or closed before the
 * parent's next() runs again. Labels append each object key, or "[n]" for an array position, to
 * the reader's own name.
 */
package com.alvefen.core.text.json;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.data.codepoint.array.Utf8CpReader;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.TextValueReader;
import com.alvefen.core.text.json.token.JsonControlToken;
import com.alvefen.core.text.json.token.JsonParserSet;
import com.alvefen.core.text.json.token.JsonTextValue;
import com.alvefen.core.text.json.token.JsonToken;
import com.alvefen.core.text.json.token.JsonValue;
import com.alvefen.core.text.parser.Parser;
import com.alvefen.core.util.CommonUtil;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JsonReader
        implements TextValueReader {

    /**
     * Null only for a root reader; close() uses this to decide which reader closes the shared
     * parser.
     */
    private final @Nullable JsonReader parent;
    private final @NonNull MultiPartName name;
    private final @NonNull Parser<JsonToken> parser;
    /**
     * True for an object reader and false for an array; it decides which closing token ends the
     * reader and whether entries carry keys.
     */
    private final @UnknownKeyFor @NonNull @Initialized boolean isObject;
    /**
     * Set once the matching closing token is read, or straight away for empty input; after that
     * next() returns false.
     */
    private @UnknownKeyFor @NonNull @Initialized boolean done = false;


    /**
     * One-token pushback for readToken. It holds the first token of the first entry, which next()
     * has to read before it knows that no comma comes first.
     */
    private @Nullable JsonToken nextToken;

    private @Nullable JsonReader child;

    private @Nullable String lastLabel;
    /**
     * Count of entries already returned. At 0 no comma may come before the entry, and the count
     * also gives the index in array labels.
     */
    private @UnknownKeyFor @NonNull @Initialized int entryNo = 0;

    /**
     * The current entry: a label paired with either a JsonValue or a child JsonReader. next()
     * clears it first.
     */
    private @Nullable KeyValuePair<MultiPartName,Object> nextValue = null;

    /**
     * Reader for a nested object or array. The parent has already read the opening token, so
     * nothing is consumed here.
     */
    private JsonReader(@NonNull JsonReader parent,@NonNull MultiPartName name,
            @UnknownKeyFor @NonNull @Initialized boolean isObject) {
        this.parent = parent;
        this.name = name;
        this.isObject = isObject;
        this.parser = parent.parser;
    }

    public JsonReader(@NonNull ByteReader byteReader) {
        this(byteReader,4096);
    }

    /**
     * Bytes are decoded as UTF-8 into a buffered code point reader of the given size.
     */
    public JsonReader(@NonNull ByteReader byteReader,@UnknownKeyFor @NonNull @Initialized int bufferSize) {
        this(new BufferedCpReader(new Utf8CpReader(byteReader),bufferSize));
    }

    /**
     * The root must open with an object or array, and any other first token throws. Empty input
     * gives a finished object reader whose next() returns false at once.
     */
    public JsonReader(@NonNull BufferedCpReader json) {
        this.parent = null;
        this.name = MultiPartName.emptyName;
        this.parser = new Parser<>("Json", new JsonParserSet(), json);
        if (this.parser.hasMore()) {
            JsonToken token = this.parser.next();
            if (token == JsonControlToken.startObject) {
                this.isObject = true;
            } else if (token == JsonControlToken.startArray) {
                this.isObject = false;
            } else {
                throw new IllegalStateException("Not expecting "+token);
            }
        } else {
            this.isObject = true;
            done = true;
        }
    }

    /**
     * Same start-up checks as the BufferedCpReader constructor, with the parser built from a
     * string.
     */
    public JsonReader(@NonNull String json) {
        this.parent = null;
        this.name = MultiPartName.emptyName;
        this.parser = new Parser<>("Json", new JsonParserSet(), json);
        if (this.parser.hasMore()) {
            JsonToken token = this.parser.next();
            if (token == JsonControlToken.startObject) {
                this.isObject = true;
            } else if (token == JsonControlToken.startArray) {
                this.isObject = false;
            } else {
                throw new IllegalStateException("Not expecting "+token);
            }
        } else {
            this.isObject = true;
            done = true;
        }
     }


    /**
     * Trace for [1,2]: the constructor reads '['. The first next() reads 1, pushes it back because
     * entryNo is 0, labels it [0] and reads it again as the value. The second reads ',' and then 2
     * as [1]. The third reads ']' and returns false. A closing token of the wrong kind throws.
     */
    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean next() {
        nextValue = null;
        if (done) return false;
        JsonToken nextToken = readToken(JsonToken.class);
        if (nextToken==JsonControlToken.endObject) {
            if (isObject) {
                done = true;
                nextToken = null;
                return false;
            } else {
                throw new IllegalStateException("Expecting "+JsonControlToken.endArray+", not "+nextToken);
            }
        } else if (nextToken==JsonControlToken.endArray) {
            if (!isObject) {
                done = true;
                nextToken = null;
                return false;
            } else {
                throw new IllegalStateException("Expecting "+JsonControlToken.endObject+", not "+nextToken);
            }
        }
        // After the first entry a comma must come first. A leading comma before the first entry is
        // pushed back and then rejected when the key or value is read.
        if (entryNo>0) {
            if (nextToken != JsonControlToken.valueSeparator) {
                throw new IllegalStateException("Expecting "+JsonControlToken.valueSeparator+", not "+nextToken);
            }
        } else {
            // The first entry has no separator, so push the token back.
            this.nextToken = nextToken;
        }
        @NonNull MultiPartName label;

        // An object entry needs a string key and then a colon, so {"a":1} gives the reader's name
        // with a appended.
        if (isObject) {
            @NonNull JsonTextValue labelToken = readToken(JsonTextValue.class);
            label = name.append(labelToken.value());
            readExpectedToken(JsonControlToken.labelSeparator);
        } else {
            label = name.append("["+entryNo+"]");
        }
        ++entryNo;
        @NonNull JsonToken value = readToken(JsonToken.class);
        nextToken = null;
        // A scalar is stored as its token. A nested container gets a child reader on the shared
        // parser, which the caller must use up before calling next() again.
        if (value instanceof JsonValue) {
            nextValue = KeyValuePair.of(label, value);
        } else if (value==JsonControlToken.startObject){
            nextValue = KeyValuePair.of(label, new JsonReader(this,label, true));

        } else if (value==JsonControlToken.startArray){
            nextValue = KeyValuePair.of(label, new JsonReader(this,label, false));
        } else {
            throw new IllegalStateException("Not expecting "+value);
        }
        return true;
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        if (isObject) {
            return "JsonReader{"+name+"}";
        }
        else {
            return "JsonReader["+name+"]";
        }
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean isObjectReader() {
        return isObject;
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean hasLabel() {
        // Only object entries have keys; an array entry still has a label but reports false here.
        @Nullable KeyValuePair<MultiPartName,Object> nextValue = this.nextValue;
        return isObject && nextValue!=null;
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean hasValue() {
        @Nullable KeyValuePair<MultiPartName,Object> nextValue = this.nextValue;
        return nextValue!=null && nextValue.tryGetValue() instanceof JsonValue;
    }

    @Override
    public @UnknownKeyFor @NonNull @Initialized boolean hasChildReader() {
        @Nullable KeyValuePair<MultiPartName,Object> nextValue = this.nextValue;
        return nextValue!=null && nextValue.tryGetValue() instanceof JsonReader;
    }

    @Override
    public @NonNull MultiPartName getLabel() {
        return CommonUtil.asNonNull(nextValue).getKey();
    }

    @Override
    public @NonNull Object getValue() {
        // Callers must check hasValue first, because the cast fails when the entry holds a child
        // reader.
        @Nullable KeyValuePair<MultiPartName,Object> nextValue = CommonUtil.asNonNull(this.nextValue);
        return ((JsonValue)nextValue.getValue()).value();
    }

    @Override
    public @NonNull JsonReader getChildReader() {
        // Callers must check hasChildReader first, because the cast fails when the entry holds a
        // scalar.
        @Nullable KeyValuePair<MultiPartName,Object> nextValue = CommonUtil.asNonNull(this.nextValue);
        return (JsonReader)nextValue.getValue();
    }

    private void readExpectedToken(@NonNull JsonControlToken token) {
        JsonControlToken read = readToken(JsonControlToken.class);
        if (read!=token) {
            throw new IllegalStateException("Expecting "+token+", not "+read);
        }
    }

    /**
     * Uses the pushed-back token if there is one, otherwise pulls from the parser. Running out of
     * input, or getting a token of another type, throws with the expected type's name.
     */
    private <T extends JsonToken> @NonNull T readToken(@NonNull Class<T> type) {
        @NonNull JsonToken next;
        if (nextToken==null) {
            if (parser.hasMore())
                next = parser.next();
            else
                throw new IllegalStateException("Expecting "+type.getSimpleName()+", not EOF");
        } else {
            next = nextToken;
            nextToken = null;
        }
        if (type.isInstance(next))
            return type.cast(next);
        else
            throw new IllegalStateException("Expecting "+type.getSimpleName()+", not "+next);
    }

    @Override
    public void close() {
        // Skips the remaining entries up to the closing token, closing nested readers so their
        // tokens are used up. Only the root closes the parser, so a child never ends the shared
        // stream.
        while (next()) {
            if (hasChildReader()) {
                getChildReader().close();
            }
        }
        if (parent==null) {
            parser.close();
        }
    }

}
