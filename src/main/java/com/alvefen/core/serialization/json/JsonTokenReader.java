/*
 * Turns a Jackson token stream into a tree of readers that all share one JsonParser, so that only
 * one reader may advance the parser at a time. The root reader skips to the first object start,
 * and readToken returns serializer tokens; each array, object or field it meets opens exactly one
 * child reader. The caller reads that child through childReader. A child stops at its matching
 * close token, or after a single value when it was opened for a scalar field. Before reading
 * further, a parent closes its open child, which drains the child's remaining tokens so the parser
 * lands on the parent's next sibling.
 */
package com.alvefen.core.serialization.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonTokenReader implements Debuggable, Closeable {

	@SuppressWarnings("null")
	public static final @NonNull JsonSerSetTokenType valueSetType = JsonSerSetTokenType.curlyBraces;
	private final @NonNull List<JsonSerComment> comments = new ArrayList<>();
	private final @NonNull JsonParser in;
	private final @NonNull MultiPartName name;
	/**
	 * Token that opened this child reader; null for the root.
	 */
	private final @Nullable JsonToken rootElement;
	private final @Nullable JsonTokenReader parent;
	/**
	 * At most one open child; cleared through handleChildClose when the child closes.
	 */
	private @Nullable JsonTokenReader child;
	/**
	 * One-token lookahead that readRawToken returns before asking the parser; used to hand a
	 * field's scalar value to the child created for it.
	 */
	private @Nullable JsonToken pushBackToken;
	private boolean done = false;
	/**
	 * Stays null for a child opened on a scalar, which makes that child finish after returning its
	 * one value.
	 */
	private @Nullable JsonSerSetTokenType terminatingSetType = null;

	public JsonTokenReader(@NonNull ByteReaderStream in) throws IOException {
		// Reads the whole stream into memory before parsing it.
		this(new JsonFactory().createParser(new ByteArrayInputStream(in.readRawByteArrayFully().getBytes())));
	}

	public JsonTokenReader(@NonNull JsonParser in) throws IOException {
		this.parent = null;
		this.rootElement = null;
		this.in = in;
		this.name = new MultiPartName("root");
		@Nullable JsonToken t;
		// Skip ahead to the first object start
		while ((t = in.nextToken()) != null && t != JsonToken.START_OBJECT) {
		}
		terminatingSetType = JsonSerSetTokenType.curlyBraces;
	}

	private JsonTokenReader(@NonNull JsonTokenReader parent, @Nullable JsonToken openToken,
			@NonNull JsonParser in, String childName) {
		this.parent = parent;
		this.rootElement = openToken;
		this.in = in;
		// When the parser reports no current name, as for array elements, the child keeps the
		// parent's name.
		if (childName != null) {
			this.name = parent.name.append(childName);
		} else {
			this.name = parent.name;
		}
		if (openToken != null && openToken.isStructStart()) {
			this.terminatingSetType = JsonSerSetTokenType.tryValueOf(openToken);
		}
	}

	public @Nullable JsonSerSetTokenType rootSetTokenType() {
		return terminatingSetType;
	}

	public @NonNull MultiPartName multiPartName() {
		return name;
	}

	private boolean isTerminatingToken(@NonNull JsonToken t) {
		return terminatingSetType != null && terminatingSetType.closeCodePoint() == t;
	}

	private @Nullable JsonToken readRawToken() throws IOException {
		@Nullable JsonToken t;
		if ((t = pushBackToken) != null) {
			pushBackToken = null;
		} else {
			t = in.nextToken();
		}
		return t;
	}

	public @Nullable JsonSerToken readToken() throws IOException {
		// An open child must be drained first, because it shares the parser; its close clears
		// child through handleChildClose.
		while (child != null && !done) {
			child.close();
		}
		while (!done) {
			@Nullable JsonToken t = readRawToken();
			if (t == null) {
				done = true;
				return null;
			}
			if (isTerminatingToken(t)) {
				done = true;
				return null;
			}

			switch (t) {
			case START_ARRAY:
				// The new child reads the array's elements; this reader only reports the array
				// start.
				child = new JsonTokenReader(this, t, in, in.currentName());
				return new JsonSerStart(in.getTokenLocation(), JsonSerSetTokenType.squareBrackets);
			case START_OBJECT:
				child = new JsonTokenReader(this, t, in, in.currentName());
				return new JsonSerKey(in.getTokenLocation(), in.currentName());
			case END_ARRAY, END_OBJECT: {
				done = true;
				return null;
			}
			case FIELD_NAME: {
				// The field's value is read here, so the key and its value's reader are set up
				// together.
				JsonToken nextToken = readRawToken();
				if (nextToken != null) {
					switch (nextToken) {
					case START_ARRAY:
					case START_OBJECT:
						child = new JsonTokenReader(this, nextToken, in, in.currentName());
						break;
					case VALUE_FALSE:
					case VALUE_NULL:
					case VALUE_NUMBER_FLOAT:
					case VALUE_NUMBER_INT:
					case VALUE_STRING:
					case VALUE_TRUE: {
						child = new JsonTokenReader(this, nextToken, in, in.currentName());
						// The scalar was already taken from the parser, so it is pushed back for
						// the child to return as its only token. That child has no terminating set
						// type, so it marks itself done right after this value.
						child.pushBackToken = nextToken;
						break;
					}
					case END_ARRAY:
					case END_OBJECT:
					case FIELD_NAME:
					case NOT_AVAILABLE:
					case VALUE_EMBEDDED_OBJECT:
						throw new IOException("Unexpected " + t + " at " + in.getTokenLocation());
					}
				}
				// Returned even when the stream ends right after the name; then no child is
				// created.
				return new JsonSerKey(in.getTokenLocation(), in.currentName());
			}
			case NOT_AVAILABLE:
			case VALUE_EMBEDDED_OBJECT:
				throw new IOException("Unexpected " + t + " at " + in.getTokenLocation());
			case VALUE_FALSE:
				// A scalar ends a reader that has no set type (a scalar-field child); inside an
				// array or object, reading continues.
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(), Boolean.FALSE);
			case VALUE_NULL:
				done |= terminatingSetType == null;
				return new JsonSerNullValue(in.getCurrentLocation());
			case VALUE_NUMBER_FLOAT:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(), new BigDecimal(in.getValueAsString()));
			case VALUE_NUMBER_INT:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(), new BigInteger(in.getValueAsString()));
			case VALUE_STRING:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(), in.getValueAsString());
			case VALUE_TRUE:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(), Boolean.TRUE);
			}
		}
		return null;
	}

	public boolean hasChildren() {
		return child != null;
	}

	void handleChildClose() throws IOException {
		child = null;
	}

	public @NonNull JsonTokenReader childReader() throws IOException {
		if (child == null) {
			throw new IOException("No child reader for " + this);
		} else {
			return child;
		}
	}

	@Override
	public void close() throws IOException {
		// The root owns the parser: it marks any child done, drops it, and closes the parser.
		if (parent == null) {
			if (child != null) {
				child.done = true;
				child = null;
			}
			done = true;
			in.close();
		} else {
			// A child drains its remaining tokens, closing its own children first, so the shared
			// parser ends up past the child's content; then it detaches from its parent.
			while (!done) {
				if (child != null) {
					child.close();
				}
				readToken();
			}
			parent.handleChildClose();
		}
	}

	/**
	 * Returns a snapshot and empties the buffer, so each comment is handed out once; with nothing
	 * buffered, the shared immutable empty list is returned.
	 */
	public @NonNull List<JsonSerComment> consumeComments() {
		if (comments.isEmpty()) {
			return Collections.emptyList();
		} else {
			@NonNull
			List<JsonSerComment> copy = new ArrayList<>(comments);
			comments.clear();
			return Collections.unmodifiableList(copy);
		}
	}

	@SuppressWarnings("null")
	@Override
	public @NonNull String toString() {
		return new StringHelper(name.shortName())
				.append("hasParent", parent != null)
				.append("hasChild", child != null)
				.append("parent", rootElement)
				.append("done", done)
				.append(in)
				.toString();
	}

	/**
	 * Prints by consuming tokens, so the reader is exhausted afterwards. A key whose child opens
	 * an array or object is printed with that opening token, and each child is printed recursively
	 * at one more indent level.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx,
	                  FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		try {
			@Nullable JsonSerToken token;
			while ((token = readToken()) != null) {
				@Nullable JsonTokenReader child = this.child;
				if (token instanceof JsonSerKey && child != null && child.rootElement != null
						&& child.rootElement.isStructStart()) {
					out.printfln("JsonKey[$[#1 (fg=white)]] $[#2 (fg=green)]", ((JsonSerKey) token).key(),
							child.rootElement);
				} else if (token instanceof Debuggable) {
					token.debug(ctx, out, level);
				} else {
					out.printfln(name.shortName() + ": $[#1 (fg='white')]", token);
				}
				if (child != null) {
					try (FormattedText.FormattedTextWriter co = out.start(IndentedText.format)) {
						child.debug(ctx, co, level);
					}
				}
			}
		} catch (IOException e) {
			// A read failure ends the listing and prints the exception in place of the remaining
			// tokens.
			out.printfln("$[#1 (fg='red')]", StringUtil.toString(e));
		}

	}

	/**
	 * Opens a classpath resource and parses it. If the constructor fails, the parser is closed
	 * here, and any close failure is attached as suppressed. On success, the returned reader owns
	 * the parser.
	 */
	@SuppressWarnings("resource")
	public static @NonNull JsonTokenReader valueOf(@NonNull Class<?> resourceSrc,
			@NonNull String resourceName) throws FileNotFoundException, IOException {
		JsonParser p = new JsonFactory().createParser(IoUtil.getInputStreamResource(resourceSrc, resourceName));
		try {
			return new JsonTokenReader(p);
		} catch (IOException | RuntimeException e) {
			try {
				p.close();
			} catch (IOException suppressed) {
				e.addSuppressed(suppressed);
			}
			throw e;
		}
	}

}
