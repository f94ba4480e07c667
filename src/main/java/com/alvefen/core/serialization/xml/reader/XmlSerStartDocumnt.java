/*
 * Takes a snapshot of the XML document-start details from a StAX XMLStreamReader when constructed,
 * so the reader must still be at the start of the document. The encodings and version may be null
 * when the source does not give them. debug and toString print the same StringHelper summary of
 * all five fields.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamReader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlSerStartDocumnt
		extends XmlSerTokenBase
		implements XmlSerToken {

	/**
	 * Input encoding reported by the reader, or null if it is unknown.
	 */
	private final @Nullable String inputEncoding;
	/**
	 * Encoding named in the XML declaration, or null if none was declared.
	 */
	private final @Nullable String characterEncodingScheme;
	private final @Nullable String version;
	/**
	 * The standalone value only carries meaning when standaloneSet is true; otherwise the
	 * declaration omitted it.
	 */
	private final boolean standalone;
	private final boolean standaloneSet;

	public XmlSerStartDocumnt(@NonNull Location location,
			@NonNull XMLStreamReader in) {
		super(location);
		this.inputEncoding = in.getEncoding();
		this.characterEncodingScheme = in.getCharacterEncodingScheme();
		this.version = in.getVersion();
		this.standalone = in.isStandalone();
		this.standaloneSet = in.standaloneSet();
	}
	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out,
			@NonNull Level level) {
		out.println(toString());
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(this.getClass())
				.append("inputEncoding",this.inputEncoding)
				.append("charEncoding",this.characterEncodingScheme)
				.append("version",this.version)
				.append("standalone",this.standalone)
				.append("standaloneSet",this.standaloneSet)
				.toString();
	}
}
