/*
 * Turns the flat raw token stream into a tree of nested readers. When a key, annotation, option
 * set or other set opens, a child reader is created over the same raw input. Before the parent
 * reads again, it closes that child, which drains the child's tokens first. Annotations, options
 * and comments are buffered here and taken by the next token constructed. A child ends on its
 * matching close bracket, on a semicolon outside any set, or on a token that belongs to its
 * parent; in that last case it hands the token back through a one-token push-back slot. Two values
 * with no separator between them are rejected.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.data.bytereader.InputStreamByteReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdAnnotationToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdCommentToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdFormatToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdKeyToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdReferenceToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdSeparatorToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdSetToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdToken;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdTokenReader;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdTokenType;
import com.alvefen.core.serialization.ssd.reader.raw.RawSsdVariableRefToken;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SsdTokenReader
		implements Debuggable, Closeable, MultiPartNamed {

	/**
	 * Parenthesised sets carry options; curly-brace sets carry values. Any other bracket kind
	 * becomes an SsdStart with its own child reader.
	 */
	public static final @NonNull SsdSetTokenType optionSetType = SsdSetTokenType.parentheses;
	public static final @NonNull SsdSetTokenType valueSetType = SsdSetTokenType.curlyBraces;

	/**
	 * Pending attachments, waiting for the next token built with this reader.
	 */
	private final @NonNull List<SsdAnnotation> annotations = new ArrayList<>();
	private final @NonNull List<SsdOption> options = new ArrayList<>();
	private final @NonNull List<SsdComment> comments = new ArrayList<>();

	private final @NonNull RawSsdTokenReader in;

	private final @NonNull MultiPartName name;
	/**
	 * The raw token that opened this reader, or null for the root. It supplies the position and
	 * line used to tell where an unbracketed entity ends.
	 */
	private final @Nullable RawSsdToken<?> rootElement;
	private final @Nullable SsdTokenReader parent;
	/**
	 * The currently open child reader, if any. It is set to null again when that child closes.
	 */
	private @Nullable SsdTokenReader child;
	/**
	 * One-token slot. A child that reads a token belonging to its parent stores it here, so the
	 * parent reads that token next.
	 */
	private @Nullable RawSsdToken<?> pushBackToken;

	private boolean done = false;
	/**
	 * Set by each value and cleared by separators and structural tokens. A value arriving while it
	 * is set throws.
	 */
	private boolean lastTokenWasValue = false;
	/**
	 * Two commas in a row produce a null value between them.
	 */
	private boolean lastSeparatorWasComma = false;

	/**
	 * True until the first non-whitespace token. It lets a leading brace become this reader's own
	 * delimiter instead of opening a child.
	 */
	private boolean firstToken = true;

	/**
	 * The bracket kind whose matching close ends this reader. While null, the reader ends by
	 * position, line or semicolon instead.
	 */
	private @Nullable SsdSetTokenType terminatingSetType = null;

	public SsdTokenReader(@NonNull String name, @NonNull InputStream in)
			throws IOException {
		this(new RawSsdTokenReader(name, new InputStreamByteReader(in)));
	}

	public SsdTokenReader(@NonNull String name, @NonNull ByteReaderStream in)
			throws IOException {
		this(new RawSsdTokenReader(name, in));
	}

	public SsdTokenReader(@NonNull RawSsdTokenReader in) {
		parent = null;
		rootElement = null;
		this.in = in;
		name = new MultiPartName("root");
	}

	/**
	 * A child opened by a bracket ends at the matching close. Children opened by keys or
	 * annotations start with no terminator but may adopt one from their first token.
	 */
	private SsdTokenReader(@NonNull SsdTokenReader parent, @Nullable RawSsdToken<?> openToken,
			@NonNull RawSsdTokenReader in, String childName) {
		this.parent = parent;
		rootElement = openToken;
		this.in = in;
		name = parent.name.append(childName);
		if (openToken != null && openToken.tokenType() == RawSsdTokenType.openSet)
			terminatingSetType = ((RawSsdSetToken) openToken).value();
	}

	@Override
	public @NonNull MultiPartName multiPartName() {
		return name;
	}

	/**
	 * Only a close of this reader's own bracket kind ends it here. Any other close is handled in
	 * the closeSet case.
	 */
	private boolean isTerminatingToken(@NonNull RawSsdToken<?> t) {
		return t.tokenType() == RawSsdTokenType.closeSet
				&& ((RawSsdSetToken) t).value() == terminatingSetType;
	}

	/**
	 * The pushed-back token is returned before any new input is read, and the slot is cleared so
	 * it is returned only once.
	 */
	private @Nullable RawSsdToken<?> readRawToken() throws IOException {
		RawSsdToken<?> t;
		if (pushBackToken != null) {
			t = pushBackToken;
			pushBackToken = null;
		} else
			t = in.readToken();
		return t;
	}

	/**
	 * Returns the next token of this entity, or null once the entity has ended. After that, done
	 * stays set and every later call returns null.
	 */
	public @Nullable SsdToken readToken() throws IOException {
		// Closing a child makes it call handleChildClose here, which clears child and ends this
		// loop.
		while (child != null && !done)
			child.close();
		while (!done) {
			var t = readRawToken();
			if (t == null) {
				return endOfEntity();
			} else {
				// Remember whether this is the first token. The whitespace case puts the flag
				// back, so leading blanks do not count.
				var firstToken = this.firstToken;
				this.firstToken = false;
				// After its own closing bracket, a nested reader skips newlines and whitespace and
				// swallows one following comma or semicolon. Any other token, or null at end of
				// input, goes to the parent's push-back slot.
				if (isTerminatingToken(t)) {
					if (parent != null) {
						var done = false;
						while (!done) {
							var token = readRawToken();
							if (token != null && token.tokenType() == RawSsdTokenType.newEntry) {
								switch (((RawSsdSeparatorToken) token).value()) {
								case semicolon:
								case comma:
									done = true;
								}
							} else {
								parent.pushBackToken = token;
								done = true;
							}
						}
					}
					return endOfEntity();
				} else if (terminatingSetType == null
						&& rootElement != null && rootElement.pos().compareTo(t.pos()) >= 0
						&& t.value() != RawSsdSeparatorToken.SeparatorType.whitespace
						&& parent != null) {
					parent.pushBackToken = t;
					return endOfEntity();
				} else {
					switch (t.tokenType()) {
					// Opening a set ends any run of values, so a value right after the set is
					// allowed.
					case openSet: {
						lastTokenWasValue = false;
						lastSeparatorWasComma = false;
						var openToken = (RawSsdSetToken) t;
						// A curly brace as the very first token of an unbracketed reader becomes
						// this reader's own terminator rather than opening a nested set.
						if (openToken.value() == valueSetType && firstToken && terminatingSetType == null)
							terminatingSetType = openToken.value();
						else if (openToken.value() == optionSetType) {
							// Parentheses straight after an annotation hold that annotation's own
							// arguments. Elsewhere they open an options child, and the option is
							// buffered for the next token rather than returned.
							if (rootElement != null && rootElement.tokenType() == RawSsdTokenType.annotation
									&& firstToken)
								terminatingSetType = openToken.value();
							else {
								child = new SsdTokenReader(this, t, in, ((RawSsdSetToken) t).value().name());
								options.add(new SsdOption(t.pos(), this));
							}
						} else {
							child = new SsdTokenReader(this, t, in, ((RawSsdSetToken) t).value().name());
							return new SsdStart(t.pos(), ((RawSsdSetToken) t).value(), this);
						}
						break;
					}
					// A close that does not match this reader's opening token is returned to the
					// parent to handle.
					case closeSet: {
						var closeToken = (RawSsdSetToken) t;
						if (!closeToken.isMatchingOpen(rootElement))
							CommonUtil.asNonNull(parent).pushBackToken = t;
						return endOfEntity();
					}
					case key: {
						// In an unbracketed key reader, a second key on the same line as the
						// opening key ends this entity and is re-read by the parent.
						if (terminatingSetType == null &&
								rootElement != null && rootElement.pos().lineNo() == t.lineNo() &&
								rootElement.tokenType() == RawSsdTokenType.key) {
							CommonUtil.asNonNull(parent).pushBackToken = t;
							return endOfEntity();
						} else {
							child = new SsdTokenReader(this, t, in, (String) t.value());
							lastTokenWasValue = false;
							lastSeparatorWasComma = false;
							return new SsdKey(t.pos(), ((RawSsdKeyToken) t).value(), this);
						}
					}
					// The annotation is buffered, not returned. Its arguments, if any, are read
					// through the child reader created here.
					case annotation:
						lastTokenWasValue = false;
						lastSeparatorWasComma = false;
						child = new SsdTokenReader(this, t, in, (String) t.value());
						annotations.add(new SsdAnnotation((RawSsdAnnotationToken) t, this));
						break;
					// The four value kinds share one check: a value directly after another value,
					// with no separator between, throws an IOException.
					case nullValue:
						if (lastTokenWasValue)
							throw new IOException("Back to back values with " + t + " @ " + this);
						lastSeparatorWasComma = false;
						lastTokenWasValue = true;
						return new SsdNullValue(t, this);
					case reference:
						if (lastTokenWasValue)
							throw new IOException("Back to back values with " + t + " @ " + this);
						lastSeparatorWasComma = false;
						lastTokenWasValue = true;
						return new SsdReference((RawSsdReferenceToken) t, this);
					case value:
						if (lastTokenWasValue)
							throw new IOException("Back to back values with " + t + " @ " + this);
						lastSeparatorWasComma = false;
						lastTokenWasValue = true;
						return new SsdValue<>(t.pos(), t.value(), this);
					case formatString:
						if (lastTokenWasValue)
							throw new IOException("Back to back values with " + t + " @ " + this);
						lastSeparatorWasComma = false;
						lastTokenWasValue = true;
						// A ${name} token carries only the name; it reads as the format string $[name].
						return new SsdValue<>(t.pos(), new FormatString(t instanceof RawSsdVariableRefToken ? "$[" + t.value() + "]" : ((RawSsdFormatToken) t).value()), this);
					// Comments are never returned; they ride on the next token built.
					case comment:
						comments.add(new SsdComment((RawSsdCommentToken) t));
						break;
					// A semicolon ends an unbracketed entity, but inside a set it only separates
					// entries.
					case newEntry:
						lastTokenWasValue = false;
						switch (((RawSsdSeparatorToken) t).value()) {
						case semicolon:
							lastSeparatorWasComma = false;
							if (terminatingSetType == null)
								return endOfEntity();
							break;
						// Example "1,,2": the first comma sets the flag, and the second returns a
						// null value, so the result is 1, null, 2. The flag stays set afterwards,
						// so each further comma adds another null.
						case comma:
							if (lastSeparatorWasComma)
								return new SsdNullValue(t, this);
							else
								lastSeparatorWasComma = true;
							break;
						case newline:
						case whitespace:
							// whitespace does not consume the first-token state
							this.firstToken = firstToken;
							break;
						}
						break;
					}
				}
			}
		}
		// Reached only once done is set, for example after close.
		return null;
	}

	public boolean hasChildren() {
		return child != null;
	}

	/**
	 * Called by the child from its own close once it has drained all its tokens.
	 */
	void handleChildClose() throws IOException {
		child = null;
	}

	/**
	 * Valid right after readToken has returned a key or start, or has buffered an annotation or
	 * option. It throws when no child is open.
	 */
	public @NonNull SsdTokenReader childReader() throws IOException {
		if (child == null)
			throw new IOException("No child reader for " + this);
		return child;
	}

	/**
	 * The root marks its immediate child done without draining it, then closes the input. A child
	 * instead reads to its end, closing any grandchildren first, and then detaches from its
	 * parent.
	 */
	@Override
	public void close() throws IOException {
		if (parent == null) {
			if (child != null) {
				child.done = true;
				child = null;
			}
			done = true;
			in.close();
		} else {
			while (!done) {
				if (child != null)
					child.close();
				readToken();
			}
			parent.handleChildClose();
		}
	}

	/**
	 * Returning null lets callers write "return endOfEntity()". Resetting the flags keeps stale
	 * separator state from carrying over.
	 */
	private @Nullable SsdToken endOfEntity() {
		done = true;
		lastTokenWasValue = false;
		lastSeparatorWasComma = false;
		return null;
	}

	/**
	 * Hands the buffered items over and clears the buffer. When nothing is buffered it returns an
	 * immutable empty list without allocating.
	 */
	public @NonNull List<SsdAnnotation> consumeAnnotations() {
		if (annotations.isEmpty())
			return Collections.emptyList();
		@NonNull
		List<SsdAnnotation> copy = new ArrayList<>(annotations);
		annotations.clear();
		return Collections.unmodifiableList(copy);
	}

	public @NonNull List<SsdOption> consumeOptions() {
		if (options.isEmpty())
			return Collections.emptyList();
		@NonNull
		List<SsdOption> copy = new ArrayList<>(options);
		options.clear();
		return Collections.unmodifiableList(copy);
	}

	public @NonNull List<SsdComment> consumeComments() {
		if (comments.isEmpty())
			return Collections.emptyList();
		@NonNull
		List<SsdComment> copy = new ArrayList<>(comments);
		comments.clear();
		return Collections.unmodifiableList(copy);
	}

	/**
	 * A pushed-back token is the next token to be read, so its position takes precedence over the
	 * input's position.
	 */
	public @NonNull SsdPosition position() {
		if (pushBackToken != null)
			return pushBackToken.pos();
		return in.pos();
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(name.shortName())
				.append("hasParent", parent != null)
				.append("hasChild", child != null)
				.append("parent", rootElement)
				.append("done", done)
				.append("pos", position())
				.append(in)
				.toString();
	}

	/**
	 * Consumes the reader: every token is printed, and each child reader is printed indented
	 * beneath the token that opened it. Read errors are printed rather than thrown.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		try {
			@Nullable
			SsdToken token;
			while ((token = readToken()) != null) {
				if (token instanceof Debuggable)
					((Debuggable) token).debug(ctx, out, level);
				else
					out.printfln(name.shortName() + ": $[#1 (fg='white')]", token);
				var child = this.child;
				if (child != null) {
					try (var co = out.start(IndentedText.format)) {
						child.debug(ctx, co, level);
					}
				}
			}
		} catch (IOException e) {
			out.printfln("$[#1 (fg='red')]", StringUtil.toString(e));
		}
	}
}
