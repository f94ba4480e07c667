/*
 * Turns a Jackson JsonParser token stream into a tree of readers that hand out JsonSer tokens one
 * nesting level at a time. Each reader shares the one parser with its parent and its child. When
 * readToken meets a field name or an unnamed array or object, it opens a child reader for that
 * member and returns a key or start token, and the caller may read that child before asking the
 * parent again. A parent's next readToken drains and drops an unfinished child first, so nested
 * input is consumed in order. Only the root reader closes the parser.
 */
package com.alvefen.core.serialization.json.reader;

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

public class JsonTokenReader
implements Debuggable,Closeable
{

	public static final @NonNull JsonSerSetTokenType valueSetType = JsonSerSetTokenType.curlyBraces;
	private final @NonNull List<JsonSerComment> comments = new ArrayList<JsonSerComment>();
	private final @NonNull JsonParser in;
	private final @NonNull MultiPartName name;
	/**
	 * Token that opened this reader: an array or object start, or a scalar value for a
	 * single-value member; null for the root.
	 */
	private final @Nullable JsonToken rootElement;
	private final @Nullable JsonTokenReader parent;
	/**
	 * At most one nested reader is open at a time; handleChildClose clears it once the child has
	 * been drained.
	 */
	private @Nullable JsonTokenReader child;
	/**
	 * One-token lookahead, used to hand a field's scalar value to the child reader created for it.
	 */
	private @Nullable JsonToken pushBackToken;
	private boolean done = false;
	/**
	 * Closing delimiter that ends this reader; it stays null for a single-scalar reader, which
	 * then finishes after its first value.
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
		JsonToken t;
		while ((t=in.nextToken())!=null && t!=JsonToken.START_OBJECT);
		terminatingSetType = JsonSerSetTokenType.curlyBraces;
	}
	
	private JsonTokenReader(@NonNull JsonTokenReader parent,@Nullable JsonToken openToken,@NonNull JsonParser in,String childName) { 
		this.parent = parent;
		this.rootElement = openToken;
		this.in = in;
		if (childName != null)
			this.name = parent.name.append(childName);
		else
			this.name = parent.name;
		if (openToken != null && openToken.isStructStart())
			terminatingSetType = JsonSerSetTokenType.tryValueOf(openToken);
	}
	
	public @Nullable JsonSerSetTokenType rootSetTokenType() { return terminatingSetType; }

	public @NonNull MultiPartName multiPartName() { return name; }
	
	private boolean isTerminatingToken(@NonNull JsonToken t) {
		// True only when this reader has a delimiter type and t is that type's close token.
		return terminatingSetType != null && (terminatingSetType.closeCodePoint() == t);
	}

	private @Nullable JsonToken readRawToken() throws IOException {
		JsonToken t;
		if ((t=pushBackToken)!=null)
			pushBackToken = null;
		else
			t = in.nextToken();
		return t;
	}
	
	public @Nullable JsonSerToken readToken() throws IOException {
		// Finishes an unread child before reading on. The child's close drains its remaining
		// tokens and calls handleChildClose, which clears the field and ends this loop.
		while (child != null && !done)
			child.close();
		while (!done) {
			@Nullable JsonToken t = readRawToken();
			if (t==null) {
				done = true;
				return null;
			}
			if (isTerminatingToken(t)) {
				done = true;
				return null;
			}
			switch (t) {
			case FIELD_NAME: 
				// Looks ahead at the member's value to decide what kind of child reader to open.
				JsonToken nextToken = readRawToken();
				if (nextToken != null) {
					switch (nextToken) {
					case START_ARRAY:
					case START_OBJECT:
						// The child starts just after the opening brace or bracket and stops at
						// the matching close.
						child = new JsonTokenReader(this,nextToken,in,in.currentName());
						break;
					case VALUE_FALSE:
					case VALUE_NULL:
					case VALUE_NUMBER_FLOAT:
					case VALUE_NUMBER_INT:
					case VALUE_STRING:
					case VALUE_TRUE:
						// The scalar value is handed back to the child reader so it reads it first
						child = new JsonTokenReader(this, nextToken, in, in.currentName());
						child.pushBackToken = nextToken;
						break;
					case END_ARRAY:
					case END_OBJECT:
					case FIELD_NAME:
					case NOT_AVAILABLE:
					case VALUE_EMBEDDED_OBJECT:
						throw new IOException("Unexpected "+t+" at "+in.getTokenLocation());
					}
				}
				// The key is returned while its value is still unread; the value is reached
				// through childReader(). If the input ends right after the name, no child is
				// created.
				return new JsonSerKey(in.getTokenLocation(), in.currentName());
			case END_OBJECT: 
			// A close token that is not this reader's own terminator also ends this reader.
			case END_ARRAY:
				done = true;
				return null;
			case NOT_AVAILABLE:
			case VALUE_EMBEDDED_OBJECT:
				throw new IOException("Unexpected "+t+" at "+in.getTokenLocation());
			case VALUE_FALSE:
				// A reader without a delimiter holds exactly one scalar, so that value finishes
				// it; inside an array or object the flag stays as it was.
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(),Boolean.FALSE);
			case VALUE_NULL:
				done |= terminatingSetType == null;
				return new JsonSerNullValue(in.getCurrentLocation());
			case VALUE_NUMBER_FLOAT:
				done |= terminatingSetType == null;
				// Numbers keep their exact text, so 1.50 becomes a BigDecimal with scale 2 rather
				// than a double.
				return new JsonSerValue<>(in.getTokenLocation(),new BigDecimal(in.getValueAsString()));
			case VALUE_NUMBER_INT:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(),new BigInteger(in.getValueAsString()));
			case VALUE_STRING:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(),in.getValueAsString());
			case VALUE_TRUE:
				done |= terminatingSetType == null;
				return new JsonSerValue<>(in.getTokenLocation(),Boolean.TRUE);
			case START_ARRAY:
				// An unnamed array, such as an array element, gets its own child and is announced
				// by a square-bracket start token.
				child =  new JsonTokenReader(this,t,in,in.currentName());
				return new JsonSerStart(in.getTokenLocation(), JsonSerSetTokenType.squareBrackets);
			case START_OBJECT:
				// An unnamed object also gets a child, but it is announced as a key token carrying
				// the parser's current name.
				child =  new JsonTokenReader(this,t,in,in.currentName());
				return new JsonSerKey(in.getTokenLocation(), in.currentName());
			}
		}
		// Reached once done is set, so calls after the end keep returning null.
		return null;
	}
	
	public boolean hasChildren() {
		return child != null;
	}
	
	/**
	 * Called by a child after it has been drained, letting the parent's readToken move past it.
	 */
	void handleChildClose() throws IOException {
		this.child = null;
	}
	
	/**
	 * Valid only between the token that opened a child and the parent's next readToken.
	 */
	public @NonNull JsonTokenReader childReader() throws IOException {
		if (this.child == null)
			throw new IOException("No child reader for "+this);
		return this.child;
	}
	
	@Override
	public void close() throws IOException {
		// The root does not drain. It marks any open child finished, drops it and closes the
		// shared parser.
		if (this.parent == null) {
			if (this.child != null) {
				this.child.done = true;
				this.child = null;
			}
			this.done = true;
			this.in.close();
			return;
		}
		// A child reads out its remaining tokens, closing any grandchild first, so the parser ends
		// up just past this member.
		while (!done) {
			if (this.child != null)
				this.child.close();
			readToken();
		}
		this.parent.handleChildClose();
	}
	
	/**
	 * Returns a snapshot and empties the list, so each comment is handed out once; with nothing
	 * stored, the shared immutable empty list is returned.
	 */
	public @NonNull List<JsonSerComment> consumeComments() {
		if (comments.isEmpty())
			return Collections.emptyList();
		@NonNull List<JsonSerComment> copy = new ArrayList<>(comments);
		comments.clear();
		return Collections.unmodifiableList(copy);
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper(name.shortName())
				.append("hasParent",parent != null)
				.append("hasChild",child != null)
				.append("parent",rootElement)
				.append("done",done)
				.append(in)
			.toString()
			;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		@Nullable JsonSerToken token;
		try {
			// Consumes the reader: tokens are printed as they are read, and each open child is
			// printed indented right after its key or start token.
			while ((token=readToken())!=null) {
				@Nullable JsonTokenReader child = this.child;
				// A key whose value is an array or object is printed with the child's opening
				// token.
				if (token instanceof JsonSerKey && child != null && child.rootElement != null && child.rootElement.isStructStart()) {
					out.printfln("JsonKey[$[#1 (fg=white)]] $[#2 (fg=green)]", ((JsonSerKey)token).key(),child.rootElement);
				} else if (token instanceof Debuggable)
					token.debug(ctx, out, level);
				else
					out.printfln(name.shortName()+": $[#1 (fg='white')]", token);
				if (child != null) {
					try (var co = out.start(IndentedText.format);) {
						child.debug(ctx, co, level);
					}
				}
			}
		} catch (IOException e) {
			out.printfln("$[#1 (fg='red')]", StringUtil.toString(e));
		}
	}

	public static @NonNull JsonTokenReader valueOf(@NonNull Class<?> resourceSrc, @NonNull String resourceName) throws FileNotFoundException, IOException {
		JsonParser p = new JsonFactory().createParser(IoUtil.getInputStreamResource(resourceSrc, resourceName));
		// If the constructor fails, the parser is closed here, any close failure is attached as
		// suppressed, and the original exception is rethrown.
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
