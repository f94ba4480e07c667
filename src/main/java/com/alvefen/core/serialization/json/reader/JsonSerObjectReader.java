/*
 * Reads a JSON token stream as a series of named entries for the ObjectReaderBase framework. Each
 * readNextToken call skips to the next key and expands it as a format string. Variable parts of
 * the key can mark property rules as failed or fix the value type, and the remaining parts form
 * the label. It then gathers the value tokens that follow from the child token reader. When
 * another key turns up in that stream, a nested reader is made that shares the child token reader
 * and is seeded with that key through nextToken. Only the root reader closes the underlying token
 * reader.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.print.spi.FormatStringPart;
import com.alvefen.core.print.spi.FormatStringTextPart;
import com.alvefen.core.print.spi.FormatStringVariablePart;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.Section;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertyRuleTool;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.property.PropertyTypeTool;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.ObjectReaderBase;
import com.alvefen.core.serialization.json.JsonObjectReader;
import com.alvefen.core.serialization.json.JsonSerializer;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonSerObjectReader extends ObjectReaderBase implements JsonObjectReader {
	/**
	 * Registered type descriptor that links this class to the JsonObjectReader and ObjectReader
	 * types; type() returns it.
	 */
	public static final SimpleJavaType<JsonSerObjectReader> type = 
			SimpleJavaType.builder(JsonSerObjectReader.class, JsonObjectReader.type, ObjectReader.type)
			.register();
	
	public @Override @NonNull SimpleJavaType<? extends JsonSerObjectReader> type() {
		return type;
	}

	
	/**
	 * The reader that created this one as its child, or null for a root reader; only a root reader
	 * closes currentReader.
	 */
	private final @Nullable JsonSerObjectReader parentReader;
	/**
	 * Nested reader made when a further key follows the current key's values; resetNext clears it,
	 * and so does closing that child.
	 */
	private @Nullable JsonSerObjectReader childReader;
	/**
	 * Token source; a child reader shares the child token reader of its parent's stream.
	 */
	private final @NonNull JsonTokenReader currentReader;
	/**
	 * One token of lookahead; the parent stores here the key it has already read, so the child's
	 * first readNextRawToken returns that key instead of losing it.
	 */
	private @Nullable JsonSerToken nextToken;
	/**
	 * Makes close idempotent, so a second call does nothing.
	 */
	private boolean closed = false;
	/**
	 * Position of the last key read; rawCurrentLocation requires it non-null, so it is valid only
	 * between a successful readNextToken and the next resetNext.
	 */
	private @Nullable JsonSerPosition currentLocation;
	
	/**
	 * Public constructors build a root reader with no base name and no parent, over a Jackson
	 * parser with IGNORE_UNDEFINED enabled; this one reads bytes.
	 */
	public JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull InputStream in) throws IOException {
		this(ctx,ctx.properties(), null, new JsonTokenReader(new JsonFactory()
				.enable(JsonParser.Feature.IGNORE_UNDEFINED)
				.createParser(in)));
	}
	
	/**
	 * Same as the stream constructor, but reads characters from a Reader.
	 */
	public JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull Reader in) throws IOException {
		this(ctx,ctx.properties(), null, new JsonTokenReader(new JsonFactory()
				.enable(JsonParser.Feature.IGNORE_UNDEFINED)
				.createParser(in)));
	}
	
	/**
	 * Takes its properties from the given set instead of the context's properties.
	 */
	public JsonSerObjectReader(@NonNull ActorContext ctx,PropertySet ps,@NonNull InputStream in) throws IOException {
		this(ctx,ps, null, new JsonTokenReader(new JsonFactory()
				.enable(JsonParser.Feature.IGNORE_UNDEFINED)
				.createParser(in)));
	}
	
	/**
	 * Root-level reader over an existing token reader, whose names are prefixed with baseName.
	 */
	protected JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull PropertyReader properties,@Nullable MultiPartName baseName,
			@NonNull JsonTokenReader r) {
		this(ctx, properties, baseName, r, null);
	}

	/**
	 * Used by readNextToken to make nested readers; a non-null parentReader changes what close
	 * does.
	 */
	private JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull PropertyReader properties,@Nullable MultiPartName baseName,
			@NonNull JsonTokenReader r,@Nullable JsonSerObjectReader parentReader) {
		super(ctx, properties, baseName);
		this.parentReader = parentReader;
		this.currentReader = r;
	}

	
	/**
	 * Clears per-entry state so that a child or location left over from the previous entry is not
	 * reported for the next one.
	 */
	@Override
	protected void resetNext() throws IOException {
		super.resetNext();
		childReader = null;
		currentLocation = null;
	}
	
	// Read a JsonSerToken from the stream.  A token already held in nextToken
	// (read ahead but not yet consumed) is returned first and cleared.
	private final @Nullable JsonSerToken readNextRawToken() throws IOException {
		JsonSerToken token;
		if ((token = nextToken) != null) {
			nextToken = null;
			return token;
		}
		return currentReader.readToken();
	}

	// If the root of the reader is a set type, then return it's type, otherwise null.
	public @Nullable JsonSerSetTokenType getReaderType() {
		return currentReader.rootSetTokenType();
	}
	

	/**
	 * Non-key tokens before a key are discarded, and the method returns false at end of stream. A
	 * key with no text is labelled "_" plus nodeNo+1, so node 0 gives "_1".
	 */
	@Override
	protected boolean readNextToken(@NonNull ActorContext ctx,@NonNegative int nodeNo) throws IOException {
		JsonSerKey label = null;
		while (label==null) {
			JsonSerToken token = readNextRawToken();
			if (token == null) // EOF.
				return false;
			else if (token instanceof JsonSerKey) {
				this.nextToken = null;
				label = (JsonSerKey) token;
			}
		}
		this.currentLocation = label.location();
		
		// Processed the key, looking for property rules and value types.
		@NonNull String textLabel;
		// Variable parts are evaluated for their side effects on this entry and usually dropped
		// from the label; text and other parts are kept.
		if (label.key() != null) {
			// Backslashes are doubled so that FormatString keeps them as text.
			FormatString fs = new FormatString(label.key().replace("\\", "\\\\"));
			ArrayList<FormatStringPart> validParts = new ArrayList<>(fs.size());
			for (FormatStringPart part : fs) {
				if (part instanceof FormatStringVariablePart) {
					FormatStringVariablePart fsvPart = (FormatStringVariablePart) part;
					// Evaluated against this reader's properties with no extra arguments.
					Object value = fsvPart.getValue(ctx, properties, Collections.emptyMap());
					
					// A rule tool is checked using the part's options. A failing rule clears
					// meetsRules and is logged with a "!" prefix, while a passing rule is logged
					// plain.
					if (value instanceof PropertyRuleTool) {
						PropertyRuleTool.MeetsRule mr = ((PropertyRuleTool)value).meetsRule(ctx, properties, fsvPart.getOptionMap());
						if (!mr.meetsRule()) {
							meetsRules = false;
							addDebugString("!"+mr.toString());
						} else
							addDebugString(mr.toString());
					} else if (value instanceof PropertyRuleTool.MeetsRule) {
						PropertyRuleTool.MeetsRule mr = (PropertyRuleTool.MeetsRule) value; 
						if (!mr.meetsRule()) {
							meetsRules = false;
							addDebugString("!"+mr.toString());
						} else
							addDebugString(mr.toString());
					} else if (value instanceof Type) {
						// An explicit type set here means determineTypeFromNode is not consulted
						// below.
						valueType = (Type<?>)value;
						addDebugString("@Type="+value);
					} else if (value instanceof PropertyTypeTool || value instanceof Type) {
						// Ignore type rules and value types.
					} else {
						// Any other value is logged with "?" and the part stays in the label.
						addDebugString("?"+value);
						validParts.add(part);
					}
					continue;
				} else if (part instanceof FormatStringTextPart) {
					FormatStringTextPart textPart = (FormatStringTextPart)part;
					// Text around variables is trimmed and blank text is dropped, so a key whose
					// text is " id " next to a type variable is labelled "id".
					String text = textPart.getText().trim();
					if (!"".equals(text))
						validParts.add(new FormatStringTextPart(text));
				} else {
					validParts.add(part);
				}
			}
			
			// The label is the rendering of only the kept parts.
			textLabel = new FormatString(validParts).toString(ctx, properties, Collections.emptyMap());
		} else
			textLabel = "_"+(nodeNo+1);
		// Collects this entry's value tokens, anchored at the key's position.
		JsonSerNamedValueSet key = new JsonSerNamedValueSet(label.pos(), textLabel);
		
		// Nested readers receive this as their baseName, so their names extend it.
		this.currentName = MultiPartName.valueOf(baseName, textLabel);
		if (currentReader.hasChildren()) {
			JsonTokenReader child = currentReader.childReader();
			@Nullable JsonSerSetTokenType childTokenType;
			if ((childTokenType = child.rootSetTokenType()) != null) {
				addDebugString(childTokenType.toString());
			}
			try {
				boolean done = false;
				JsonSerToken token;
				// Non-key tokens become values of this entry. The first key stops the loop and
				// hands the rest of the child stream to a new nested reader.
				while (!done && ((token = child.readToken())!=null)) {
					if (token instanceof JsonSerKey) {
						childReader = new JsonSerObjectReader(ctx, properties, currentName, child, this);
						childReader.nextToken = token;
						done = true;
					} else
						key.add(token);
				}
			} finally {
				// Runs even if reading throws. The child token reader is closed only when no
				// nested reader took it over.
				if (childReader==null)
					child.close();
			}
		}
		
		if (valueType==null)
			valueType = determineTypeFromNode(ctx,key);
		// valueType must be settled first, because toValue uses its type system for multi-valued
		// entries.
		currentValue = toValue(ctx, key);
		return true;
	}

	/**
	 * True only when a further key was found after this entry's values.
	 */
	@Override
	public boolean hasChildren() {
		assertActive();
		return childReader != null;
	}

	@Override
	public @Nullable JsonSerObjectReader getChildReader() {
		assertActive();
		return childReader;
	}

	@Override
	public @NonNull JsonSerObjectReader childReader() {
		// Non-null form of getChildReader; the null case is handled by CommonUtil.asNonNull.
		return CommonUtil.asNonNull("ChildReader", getChildReader());
	}

	/**
	 * A set with no values gives null, and a single value is unwrapped. Several values give an
	 * array typed by the common runtime type of the non-null elements, e.g. an integer and a
	 * string give an Object array. Strings are expanded as format strings (their backslashes kept
	 * as text), and references look up the named property.
	 */
	private @Nullable Object toValue(@NonNull ActorContext ctx,@NonNull JsonSerToken token) {
		switch (token.tokenType()) {
		case namedValue: {
			JsonSerNamedValueSet nv = (JsonSerNamedValueSet) token;
			if (!nv.hasValue())
				return null;
			else if (nv.size() == 1)
				return toValue(ctx,nv.values().get(0));
			else {
				@NonNull ArrayList<@Nullable Object> array = new ArrayList<>(nv.size());
				Type<?> contentType = null;
				for (@NonNull JsonSerToken child : nv.values()) {
					Object value = toValue(ctx,child);
					if (value != null) {
						// Null elements do not affect the common type. If every element is null, a
						// plain Object array is returned, as in the final return below.
						Type<?> derType = valueType.typeSystem().typeOf(value);
						if (contentType == null)
							contentType = derType;
						else if (contentType != derType)
							contentType = Types.javaObject;
					}
					array.add(toValue(ctx,child));
				}
				if (contentType != null) {
					return contentType.arrayOf().convert(array.toArray());
				}
				return array.toArray();
			}
		}
		case value:
			Object valValue = ((JsonSerValue<?>)token).value();
			if (valValue instanceof String) {
				FormatString fs = new FormatString(((String)valValue).replace("\\", "\\\\"));
				return fs.toString(ctx, properties, Collections.emptyMap());
			}
			if (valValue instanceof FormatString)
				return ((FormatString)valValue).toString(ctx, properties, Collections.emptyMap());
			return valValue;
		case nullValue:
			return null;
		// Looks up the raw property named by the reference text, resolved with
		// MultiPartName.valueOf.
		case reference: {
				JsonSerReference ref = (JsonSerReference) token;
				return properties.tryGetRawProperty(ctx, MultiPartName.valueOf(ref.reference()));
			}
		// Other token types, such as set starts, yield no value.
		default:
			return null;
		}
	}

	/**
	 * Order of precedence: the type of an existing non-reader property with this name, then an
	 * array type for several values, then the type of a single plain value, and otherwise null.
	 */
	private @Nullable Type<?> determineTypeFromNode(@NonNull ActorContext ctx, @NonNull JsonSerNamedValueSet currentNode) {
		if (currentName != null) {
			@Nullable Object propertyValue = properties.tryGetRawProperty(ctx, currentName);
			Type<?> valueType;
			if (propertyValue != null 
					&& !(propertyValue instanceof PropertyReader)
					&& (valueType = TypeSystem.defaultTypeSystem.tryTypeOf(propertyValue)) != null)
				return valueType;
		}
		if (currentNode.hasValue()) {
			if (currentNode.size()!=1) {
				// A value whose type is an instance of the common type keeps it, and a supertype
				// replaces it. Unrelated types fall back to javaObject, and so do references and
				// other tokens that are not plain values.
				Type<?> commonElementType = null;
				for (JsonSerToken child : currentNode.values()) {
					Type<?> localType = null;
					if (child instanceof JsonSerValue<?>) {
						@Nullable Object firstValue = ((JsonSerValue<?>)child).value();
						localType = ctx.typeSystem().tryTypeOf(firstValue);
					}
					if (localType == null)
						localType = Types.javaObject;
					if (commonElementType==null)
						commonElementType = localType;
					else if (!localType.instanceOf(commonElementType) ) {
						if (commonElementType.instanceOf(localType))
							commonElementType = localType;
						else
							commonElementType = Types.javaObject;
					}
				}
				if (commonElementType != null)
					return commonElementType.arrayOf();
				return Types.javaObject.arrayOf();
			}
			// Exactly one value: only a plain value gives a type; a reference or other token falls
			// through to null.
			@NonNull JsonSerToken firstValueToken = currentNode.values().get(0);
			if (firstValueToken instanceof JsonSerValue<?>) {
				@NonNull JsonSerValue<?> ssdValue = (JsonSerValue<?>) firstValueToken;
				@Nullable Object firstValue = ssdValue.value();
				Type<?> valueType;
				if ((valueType=ctx.typeSystem().tryTypeOf(firstValue))!=null)
					return valueType;
			}
		}
		return null;
	}

	@Override
	protected void readChildrenIntoObject(@NonNull ActorContext ctx, @NonNull Object entity) throws TypeConversionException, IOException {
		// Fetch the serializer for the given entity.
		JsonSerializer serializer = JsonSerializer.type.tryConvert(ctx, entity);
	}


	/**
	 * A child only detaches from its parent and leaves the shared token reader for the root to
	 * close.
	 */
	@Override
	public void close() throws IOException {
		if (!closed) {
			if (parentReader==null)
				currentReader.close();
			else
				parentReader.childReader = null;
			closed = true;
		}
	}


	@Override
	protected @NonNull JsonReaderLocation rawCurrentLocation() {
		// Pairs the current name with the key position; fails through asNonNull when no key has
		// been read.
		return new JsonReaderLocation(this.currentName,CommonUtil.asNonNull("currentLocation", currentLocation));
	}

	
	/**
	 * Prints a bundled resource twice: first as raw tokens, then as this reader sees it.
	 */
	public static void main(@NonNull String[] args) throws Exception {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();

			try (FormattedText.FormattedTextWriter out = stdout.start(new Section("JsonSerReader"))) {
				try (JsonTokenReader r = new JsonTokenReader(new JsonFactory().createParser(IoUtil.getInputStreamResource(JsonSerObjectReader.class, "jwks.json")))) {
					r.debug(ctx, out, Level.FINE);
				}
			}

			try (FormattedText.FormattedTextWriter out = stdout.start(new Section("JsonObjectReader"))) {
				try (JsonSerObjectReader r = new JsonSerObjectReader(ctx, IoUtil.getInputStreamResource(JsonSerObjectReader.class, "jwks.json"))) {
					r.debug(ctx, out, Level.FINE);
				}
			}
		}
	}
}
