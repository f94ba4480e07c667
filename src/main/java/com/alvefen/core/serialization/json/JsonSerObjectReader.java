/*
 * Reads a JSON token stream as a series of named nodes for the ObjectReaderBase machinery. Each
 * readNextToken call skips to the next key, turns the key into a label by evaluating its
 * format-string variables, gathers the value tokens that follow into a JsonSerNamedValueSet, and
 * derives a value and a type from them. Variable parts also set inherited state: rule results go
 * into options and meetsRules, and a Type value becomes valueType. When the token reader reports
 * nested content, a child reader is built over the child token reader, and the nested key already
 * read is pushed back to it through nextToken. The child stays in childReader until resetNext
 * clears it, and close shuts the token reader only when there is no parent.
 */
package com.alvefen.core.serialization.json;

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

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JsonSerObjectReader extends ObjectReaderBase<JsonSerNamedValueSet>
		implements JsonObjectReader {
	/**
	 * Descriptor built from this class and the JsonObjectReader and ObjectReader types, registered
	 * once when the class loads; type() returns it.
	 */
	@SuppressWarnings("unchecked")
	public static final @NonNull SimpleJavaType<JsonSerObjectReader> type
		= (SimpleJavaType<JsonSerObjectReader>) new SimpleJavaType<>(JsonSerObjectReader.class,JsonObjectReader.type,ObjectReader.type)
			.builder()
			.register();
	
	/**
	 * Tells close what to do: when null, close shuts the token reader; otherwise close only clears
	 * the parent's childReader link.
	 */
	private final @Nullable JsonSerObjectReader parentReader;
	/**
	 * Reader over the nested keys of the node last read, or null when that node has none;
	 * resetNext clears it and hasChildren tests it.
	 */
	private @Nullable JsonSerObjectReader childReader;
	
	private final @NonNull JsonTokenReader currentReader;
	/**
	 * Single-token pushback that readNextRawToken returns before reading the stream again; a new
	 * child reader gets the nested key its parent already read here.
	 */
	private @Nullable JsonSerToken nextToken;
	
	private boolean closed = false;
	
	/**
	 * Root reader over a byte stream that resolves names against the context's properties and has
	 * no base name.
	 */
	public JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull InputStream in) throws IOException {
		this(ctx,ctx.properties(),null,new JsonTokenReader(new JsonFactory().enable(JsonParser.Feature.IGNORE_UNDEFINED).createParser(in)));
	}
	
	public JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull Reader in) throws IOException {
		this(ctx,ctx.properties(),null,new JsonTokenReader(new JsonFactory().enable(JsonParser.Feature.IGNORE_UNDEFINED).createParser(in)));
	}
	
	/**
	 * Same as the stream constructor, but labels, references and rules are resolved against the
	 * given property set.
	 */
	public JsonSerObjectReader(@NonNull ActorContext ctx, PropertySet ps,@NonNull InputStream in) throws IOException {
		this(ctx,ps,null,new JsonTokenReader(new JsonFactory().enable(JsonParser.Feature.IGNORE_UNDEFINED).createParser(in)));
	}
	
	/**
	 * Every public constructor ends here; the token reader passed in becomes this reader's only
	 * token source.
	 */
	protected JsonSerObjectReader(@NonNull ActorContext ctx,@NonNull PropertyReader properties,@Nullable MultiPartName baseName,@NonNull JsonTokenReader r) {
		super(ctx,properties,baseName);
		this.parentReader = null;
		this.currentReader = r;
	}

	@Override
	public @NonNull SimpleJavaType<? extends JsonSerObjectReader> type() {
		return type;
	}
	
	/**
	 * Runs after the base reset so that hasChildren stays false until readNextToken finds nested
	 * keys again.
	 */
	@Override
	protected void resetNext() throws IOException {
		super.resetNext();
		childReader = null;
	}
	
	/**
	 * Returns a pushed-back token once and clears it, then falls through to the token reader; null
	 * means the stream is exhausted.
	 */
	private final @Nullable JsonSerToken readNextRawToken() throws IOException {
		JsonSerToken token;
		if ((token = nextToken)!=null) {
			nextToken = null;
			return token;
		}
		return currentReader.readToken();
	}
	
	/**
	 * Kind of bracket that opens the token reader's root set, or null when the token reader
	 * reports none.
	 */
	public @Nullable JsonSerSetTokenType getReaderType() {
		return currentReader.rootSetTokenType();
	}

	/**
	 * Returns false at end of stream; otherwise it sets currentName, valueType and currentValue
	 * for one keyed node and returns true.
	 */
	@SuppressWarnings("null")
	@Override
	protected boolean readNextToken(@NonNull ActorContext ctx,@NonNegative int nodeNo) throws IOException {
		JsonSerKey label = null;
		// Only a key starts a node, so any tokens met before a key are dropped.
		while (label==null) {
			JsonSerToken token;
			if ((token=readNextRawToken())==null) 
				return false;
			if (token instanceof JsonSerKey) {
				nextToken = null;
				label = (JsonSerKey) token;
			}
		}
		
		@NonNull String textLabel;
		// Rule checks are recorded in options, with a leading "!" when unmet, and an unmet rule
		// clears meetsRules. A Type value becomes the value type, and other values are logged with
		// "?" and kept in the label. Text parts are trimmed, and blank ones are dropped.
		if (label.key() != null) {
			FormatString fs = new FormatString(label.key());
			ArrayList<FormatStringPart> validParts = new ArrayList<>(fs.size());
			for (FormatStringPart part : fs)
				if (part instanceof FormatStringVariablePart) {
					FormatStringVariablePart fsvPart = (FormatStringVariablePart) part;
					Object value = fsvPart.getValue(ctx,properties);
					if (value instanceof PropertyRuleTool) {
						PropertyRuleTool.MeetsRule mr = ((PropertyRuleTool) value).meetsRule(ctx,properties,fsvPart.getOptionMap());
						if (!mr.meetsRule()) {
							meetsRules=false;
							options.add("!"+mr.toString());
						} else {
							options.add(mr.toString());
						}
					} else if (value instanceof PropertyRuleTool.MeetsRule) {
						PropertyRuleTool.MeetsRule mr = (PropertyRuleTool.MeetsRule) value;
						if (!mr.meetsRule()) {
							meetsRules=false;
							options.add("!"+mr.toString());
						} else {
							options.add(mr.toString());
						}
					} else if (value instanceof Type) {
						valueType = (Type<?>) value;
						options.add("@Type=" + value);
					} else if (!(value instanceof PropertyTypeTool) && (value instanceof Type<?>) == false) {
						options.add("?"+ value);
						validParts.add(part);
					}
				} else if (part instanceof FormatStringTextPart) {
					FormatStringTextPart textPart = (FormatStringTextPart) part;
					String text = textPart.getText().trim();
					if (!"".equals(text))
						validParts.add(new FormatStringTextPart(text));
				} else {
					validParts.add(part);
				}

			// Only the kept parts are rendered, so rule and type parts never appear in the label.
			textLabel = new FormatString(validParts).toString(ctx,properties);
		} else {
			// A key without text is named by its 1-based position; for example, nodeNo 0 gives
			// "_1".
			textLabel = "_"+(nodeNo+1);
		}

		@NonNull JsonSerNamedValueSet key = new JsonSerNamedValueSet(label.pos(), textLabel);
		// The full name extends the base name, so a child reader created below names its nodes
		// under this one.
		currentName = MultiPartName.valueOf(baseName,textLabel);
		// Value tokens up to the first nested key belong to this node; at that key a child reader
		// takes over the rest of the child stream.
		if (currentReader.hasChildren()) {
			@NonNull JsonTokenReader child = currentReader.childReader();
			JsonSerSetTokenType childTokenType;
			if ((childTokenType = child.rootSetTokenType()) != null)
				options.add(childTokenType);
			try {
				boolean done = false;
				JsonSerToken token;
				while (!done && (token = child.readToken())!=null) {
					if (token instanceof JsonSerKey) {
						childReader = new JsonSerObjectReader(ctx,properties,currentName,child);
						// The child stream has already consumed this key, so it is handed back for
						// the child's first readNextToken.
						childReader.nextToken = token;
						done = true;
					} else {
						key.add(token);
					}
				}
			} finally {
				// Without a nested key, nothing else owns the child stream, so it is closed here;
				// once a child reader exists, it is left open for that reader.
				if (childReader==null)
					child.close();
			}
		}
		// A type set by a key variable takes priority; otherwise it is inferred from the stored
		// property or from the values.
		if (valueType == null) {
			valueType = determineTypeFromNode(ctx,key);
		}
		currentValue = toValue(ctx,key);
		return true;
	}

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
		return CommonUtil.asNonNull("ChildReader", getChildReader());
	}

	/**
	 * A named set with no values gives null, a set with one value gives that value, and a larger
	 * set gives a list of its converted values. References are looked up as raw properties,
	 * strings and FormatStrings are rendered against the properties, and unknown kinds give null.
	 */
	private @Nullable Object toValue(@NonNull ActorContext ctx,@NonNull JsonSerToken token) {
		switch(token.tokenType()) {
		case namedValue: {
			JsonSerNamedValueSet nv = (JsonSerNamedValueSet) token;
			if (!nv.hasValue())
				return null;
			if (nv.size() == 1)
				return toValue(ctx,nv.values().get(0));
			@NonNull ArrayList<@Nullable Object> array = new ArrayList<>(nv.size());
			for (@NonNull JsonSerToken child : nv.values())
				array.add(toValue(ctx, child));
			return array;
		}
		case nullValue:
			return null;
		case reference: {
			JsonSerReference ref = (JsonSerReference) token;
			return properties.tryGetRawProperty(ctx,MultiPartName.valueOf(ref.reference()));
		}
		case value: {
			Object valValue = ((JsonSerValue<?>) token).value();
			
			if (valValue instanceof String) {
				FormatString fs = new FormatString((String) valValue);
				return fs.toString(ctx,properties);
			}
			if (valValue instanceof FormatString)
				return ((FormatString) valValue).toString(ctx,properties);
			return valValue;
		}
		default:
			return null;
		}
	}

	/**
	 * Lookup order is: a stored property under currentName (ignored if it is itself a
	 * PropertyReader), then the type of a single value, then an array of the common type of
	 * several values. The result is null when none of these applies.
	 */
	private @Nullable Type<?> determineTypeFromNode(@NonNull ActorContext ctx,@NonNull JsonSerNamedValueSet currentNode) {
		if (currentName != null) {
			@Nullable Object propertyValue = properties.tryGetRawProperty(ctx,currentName);
			Type<?> valueType;
			if (propertyValue!=null && !(propertyValue instanceof PropertyReader) && (valueType = TypeSystem.defaultTypeSystem.tryTypeOf(propertyValue)) != null)
				return valueType;
			
		}
		
		if (currentNode.hasValue()) {
			if (currentNode.size() == 1) {
				@NonNull JsonSerToken firstValueToken = currentNode.values().get(0);
				if (firstValueToken instanceof JsonSerValue) {
					@NonNull JsonSerValue<?> ssdValue = (JsonSerValue<?>) firstValueToken;
					@Nullable Object firstValue = ssdValue.value();
					Type<?> valueType;
					if ((valueType = ctx.typeSystem().tryTypeOf(firstValue)) != null)
						return valueType;
				}
			} else {
				// The common type is narrowed pairwise: a later subtype keeps the current type, a
				// supertype replaces it, and two unrelated types widen to javaObject. Values with
				// no known type count as javaObject, so types A then B, where neither is an
				// instance of the other, give javaObject.arrayOf().
				Type<?> commonElementType = null;
				for (JsonSerToken child:currentNode.values()) {
					Type<?> localType = null;
					if (child instanceof JsonSerValue) {
						@Nullable Object firstValue = ((JsonSerValue<?>)child).value();
						localType = ctx.typeSystem().tryTypeOf(firstValue);
					}
					if (localType ==null)
						localType = Types.javaObject;
					
					if (commonElementType==null)
						commonElementType = localType;
					else if (localType.instanceOf(commonElementType))
						continue;
					else if (commonElementType.instanceOf(localType))
						commonElementType = localType;
					else
						commonElementType = Types.javaObject;
				}
				
				// Falls back to an Object array when the loop never set a type.
				if (commonElementType!=null)
					return commonElementType.arrayOf();
				return Types.javaObject.arrayOf();
			}
		}
		return null;
	}

	@Override
	protected void readChildrenIntoObject(@NonNull ActorContext ctx,@NonNull Object entity) throws TypeConversionException, IOException {
		JsonSerializer serializer = JsonSerializer.type.tryConvert(ctx, entity);
	}
	
	/**
	 * The closed flag makes repeated calls do nothing. A reader without a parent closes the token
	 * stream; a child only unlinks itself from its parent.
	 */
	@Override
	public void close() throws IOException {
		if (!closed) {
			if (parentReader == null) {
				currentReader.close();
			} else
				parentReader.childReader = null;
			closed = true;
		}
	}

	/**
	 * Debug entry point that prints a JSON resource twice, in separate sections: first as raw
	 * tokens, then as read by this reader.
	 */
	public static void main(@NonNull String[] args) throws Exception {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
			try (FormattedText.FormattedTextWriter out = stdout.start(new Section("JsonSerReader"))) {
				try (JsonTokenReader r = new JsonTokenReader(new JsonFactory().createParser(IoUtil.getInputStreamResource(ActorContext.class,"SystemProperties2.json")))) {
					r.debug(ctx,out, Level.FINE);
				}
			}
			try (FormattedText.FormattedTextWriter out = stdout.start(new Section("JsonObjectReader"))) {
				try (JsonSerObjectReader r = new JsonSerObjectReader(ctx,IoUtil.getInputStreamResource(ActorContext.class,"SystemProperties2.json"))) {
					r.debug(ctx,out, Level.FINE);
				}
			}
		}
	}
}
