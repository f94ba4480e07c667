/*
 * A token for an XML start element: its qualified name key and a map from attribute names to
 * string values, with the location kept by the base token.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.util.Map;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerElement extends XmlSerTokenBase implements XmlSerToken{

	private final @NonNull MultiPartName key;
	private final @NonNull Map<MultiPartName,String> attributes;
	
	public XmlSerElement(@NonNull Location pos,@NonNull MultiPartName key,@NonNull Map<MultiPartName,String> attributes) {
		super(pos);
		this.key = key;
		// The map is stored as passed, so later changes to the caller's map show through here.
		this.attributes = attributes;
	}
	
	public @NonNull MultiPartName key() {
		return key;
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("XmlElement[$[#1 (fg=white)]]",key);
		// Prints the key, then only for complex elements the inherited comments indented beneath
		// it. The attribute map is never printed by debug.
		if (isComplex()) {
			try (var childOut = out.start(IndentedText.format)) {
				for (var child: comments) {
					child.debug(ctx, childOut, level);
				}
			}
		}
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper(getClass())
				.append(key)
				.append("attrs",attributes.toString(),!attributes.isEmpty())
				.toString();
	}
}
