/*
 * Reads XML through an XmlStreamReader and presents each element as a labelled node of the
 * ObjectReaderBase protocol. readNextToken skips tokens until it reaches an element and takes its
 * label from the element key or from the node number. It then scans that element's content: text
 * fragments are joined into the node value, and the first nested element starts a child reader on
 * the same child stream. Child and parent stay linked until the child closes, which clears the
 * parent's childReader. resetNext clears the per-node state before each advance, and only the root
 * reader closes the underlying stream.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.Section;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.serialization.ObjectReaderBase;
import com.alvefen.core.serialization.json.JsonObjectReader;
import com.alvefen.core.serialization.json.JsonSerializer;
import com.alvefen.core.serialization.json.reader.JsonSerObjectReader;
import com.alvefen.core.serialization.xml.XmlObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.StringJoiner;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlSerObjectReader
		extends ObjectReaderBase
		implements XmlObjectReader {

	/**
	 * Registers this class with the type system, with XmlObjectReader and ObjectReader as its
	 * supertypes.
	 */
	public static final SimpleJavaType<XmlSerObjectReader> type =
			SimpleJavaType.builder(XmlSerObjectReader.class,
							XmlObjectReader.type,
							ObjectReader.type)
					.register();

	/**
	 * Set only for readers created inside readNextToken; null for a reader built by one of the
	 * public constructors.
	 */
	private final @Nullable XmlSerObjectReader parentReader;
	/**
	 * Non-null only while the current element has a nested element that is being read by its own
	 * reader.
	 */
	private @Nullable XmlSerObjectReader childReader;
	private final @Nullable XmlSerElement baseElement;

	private final @NonNull XmlStreamReader currentReader;
	/**
	 * One-token pushback: a child reader receives the element that triggered its creation here, so
	 * its first read returns that element.
	 */
	private @Nullable XmlSerToken nextToken;
	private @Nullable MultiPartName currentFqLabel;
	private @Nullable XmlSerPosition currentLocation;
	/**
	 * Guards close so that calling it again has no effect.
	 */
	private boolean closed = false;

	/**
	 * The public constructors decode byte streams as UTF-8, take properties from ctx unless given,
	 * and start with no base name or base element.
	 */
	public XmlSerObjectReader(@NonNull ActorContext ctx,
			@NonNull String name,
			@NonNull InputStream in)
			throws IOException {
		this(ctx,ctx.properties(),null,null,new XmlStreamReader(name,in, StandardCharsets.UTF_8));
	}

	public XmlSerObjectReader(@NonNull ActorContext ctx,
			@NonNull String name,
			@NonNull Reader in)
			throws IOException {
		this(ctx,ctx.properties(),null,null,new XmlStreamReader(name,in));
	}

	public XmlSerObjectReader(@NonNull ActorContext ctx,
			PropertySet ps,
			@NonNull String name,
			@NonNull InputStream in)
			throws IOException {
		this(ctx,ps,null,null,new XmlStreamReader(name,in,StandardCharsets.UTF_8));
	}

	protected XmlSerObjectReader(@NonNull ActorContext ctx,
			@NonNull PropertyReader properties,
			@Nullable MultiPartName baseName,
			XmlSerElement baseElement,
			@NonNull XmlStreamReader r) {
		this(ctx,properties,baseName,baseElement,r,null);
	}

	/**
	 * Only readNextToken uses this constructor, to link a new child reader to this one as its
	 * parent.
	 */
	private XmlSerObjectReader(@NonNull ActorContext ctx,
			@NonNull PropertyReader properties,
			@Nullable MultiPartName baseName,
			XmlSerElement baseElement,
			@NonNull XmlStreamReader r,
			@Nullable XmlSerObjectReader parentReader) {
		super(ctx,properties,baseName);
		this.baseElement = baseElement;
		this.parentReader = parentReader;
		this.currentReader = r;
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass())
				.append(baseName)
				.append(currentReader)
				.toString();
	}

	@Override
	public @NonNull SimpleJavaType<? extends XmlSerObjectReader> type() {
		return type;
	}

	/**
	 * Clears the child link, label and location so hasChildren and fullyQualifiedLabel cannot
	 * report the previous node.
	 */
	@Override
	protected void resetNext()
			throws IOException {
		super.resetNext();
		this.childReader = null;
		this.currentFqLabel = null;
		this.currentLocation = null;
	}

	/**
	 * Throws NoSuchElementException until readNextToken has set a label for the current node.
	 */
	@Override
	public @NonNull MultiPartName fullyQualifiedLabel() {
		assertActive();
		if (currentFqLabel!=null)
			return currentFqLabel;
		throw new NoSuchElementException("fullyQualifiedLabel");
	}

	/**
	 * A pushed-back token is returned once and then cleared; after that tokens come straight from
	 * the stream.
	 */
	private final @Nullable XmlSerToken readNextRawToken()
			throws IOException {
		XmlSerToken token;
		if ((token = this.nextToken)!=null) {
			this.nextToken = null;
			return token;
		}
		return this.currentReader.readToken();
	}

	@Override
	protected boolean readNextToken(@NonNull ActorContext ctx,
			@NonNegative int nodeNo)
			throws IOException {
		XmlSerElement label = null;
		// Values, comments and other non-element tokens are skipped here; running out of tokens
		// ends the read with false.
		while (label==null) {
			XmlSerToken token = readNextRawToken();
			if (token==null)
				return false;
			if (token instanceof XmlSerElement) {
				label = (XmlSerElement)token;
				this.nextToken = null;
			}
		}
		currentLocation =label.location();

		@NonNull String textLabel;
		// Unnamed elements get a positional label such as "_1" for nodeNo 0, because nodeNo counts
		// from zero.
		if (label.key()!=null) {
			textLabel = label.key().shortName();
			currentFqLabel = label.key();
		} else {
			textLabel = "_"+(nodeNo+1);
			currentFqLabel = MultiPartName.valueOf(textLabel);
		}
		@NonNull StringJoiner sb = new StringJoiner(" ");
		boolean hasValue = false;
		// Extending baseName with the short label gives each nested reader the full path of its
		// node.
		currentName = MultiPartName.valueOf(this.baseName,textLabel);


		if (currentReader.hasChildren()) {
			@NonNull XmlStreamReader child = currentReader.childReader();
			try {
				boolean done = false;
				XmlSerToken token;
				// Scanning stops at the first nested element, so the rest of the content stays in
				// the stream for the child reader.
				while (!done && (token = child.readToken())!=null) {
					if (token instanceof XmlSerElement) {
						// The child reader shares the stream and uses currentName as its base
						// name; pushing the element back lets its first readNextToken see it.
						childReader=new XmlSerObjectReader(ctx,properties,currentName,(XmlSerElement)token,child,this);
						this.childReader.nextToken = token;
						done = true;
						continue;
					}
					if (token instanceof XmlSerValue) {
						// A newline plus any following whitespace becomes one space, and blank
						// fragments are dropped; for example "a\n   b" becomes "a b".
						String str = StringUtil.trimToNull(((XmlSerValue)token).value().replaceAll("\\n\\s*", " "));
						if (str!=null) {
							hasValue = true;
							sb.add(str);
						}
						continue;
					}
					if (token instanceof XmlSerComment)
						continue;
					// Comments are skipped; any other kind of token inside an element, such as a
					// processing instruction, fails the read.
					throw new IOException("Was not expecting "+token+" @ "+child);
				}
			} finally {
				// The child stream is closed here only when no child reader took it over.
				if (this.childReader==null)
					child.close();
			}
		}

		// A value type that is already set is kept; otherwise one is looked up from the properties
		// for this node.
		if (this.valueType==null) {
			this.valueType = determineTypeFromNode(ctx);
		}

		// An element with only nested elements or blank text has a null value.
		if (hasValue) {
			this.currentValue= sb.toString();
		} else {
			this.currentValue = null;
		}
		return true;
	}

	@Override
	public boolean hasChildren() {
		assertActive();
		return this.childReader!=null;
	}

	/**
	 * currentLocation must already have been set by readNextToken.
	 */
	@Override
	public @NonNull XmlReaderLocation rawCurrentLocation() {
		return new XmlReaderLocation(currentName,CommonUtil.asNonNull("currentLocation",currentLocation));
	}

	@Override
	public @Nullable XmlSerObjectReader getChildReader() {
		assertActive();
		return this.childReader;
	}

	@Override
	public @NonNull XmlSerObjectReader childReader() {
		return CommonUtil.asNonNull("ChildReader",getChildReader());
	}

	/**
	 * Looks up the node's full name in the properties; a PropertyReader result is a nested group
	 * rather than a value, so no type is taken from it.
	 */
	private @Nullable Type<?> determineTypeFromNode(@NonNull ActorContext ctx) {
		if (this.currentName!=null) {
			@Nullable Object propertyValue = properties.tryGetRawProperty(ctx,this.currentName);
			if (propertyValue!=null
					&& !(propertyValue instanceof PropertyReader)) {
				Type<?> valueType= TypeSystem.defaultTypeSystem.tryTypeOf(propertyValue)
						;
				if (valueType!=null)
					return valueType;
			}
		}
		return null;
	}

	@Override
	protected void readChildrenIntoObject(@NonNull ActorContext ctx,
			@NonNull Object entity)
			throws TypeConversionException,IOException {
		JsonSerializer serializer = JsonSerializer.type.tryConvert(ctx,entity);
	}

	/**
	 * A child reader leaves the shared stream open for its parent and only detaches, so the
	 * parent's hasChildren turns false.
	 */
	@Override
	public void close()
			throws IOException {
		if (!this.closed) {
			if (parentReader==null) {
				this.currentReader.close();
			} else {
				this.parentReader.childReader=null;
			}
			closed = true;
		}
	}

	/**
	 * Prints debug dumps of the jwks resources through the raw stream reader, a JSON reader and
	 * this reader, one section each.
	 */
	public static void main(@NonNull String[] args)
			throws Exception {
		try(ActorContext ctx = ActorContext.toCommandLineContext()) {
			FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
			try (var out = stdout.start(new Section("XmlStreamReader"));
					var is = IoUtil.getInputStreamResource(XmlStreamReader.class,"jwks.xml");
					var r = new XmlStreamReader("jwks", is,StandardCharsets.UTF_8);) {
				r.debug(ctx, out, Level.FINE);
			}
			try (var out = stdout.start(new Section("JsonObjectReader"));
					JsonObjectReader r = new JsonSerObjectReader(ctx, IoUtil.getInputStreamResource(XmlStreamReader.class,"jwks.json"));) {
				r.debug(ctx, out, Level.FINE);
			}
			try (var out = stdout.start(new Section(XmlObjectReader.class.getSimpleName()));
					var is = IoUtil.getInputStreamResource(XmlStreamReader.class,"jwks.xml");
					var r = new XmlSerObjectReader(ctx,"jwks", is);) {
				r.debug(ctx, out, Level.FINE);
			}
		}
	}
}
