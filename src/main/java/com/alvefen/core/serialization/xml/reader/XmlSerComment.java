/*
 * A token holding the text of an XML comment and its source location. XmlSerNamedTokenBase.debug
 * prints these from its inherited comments collection.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerComment extends XmlSerTokenBase implements XmlSerToken {
	private final @NonNull String value;

	public XmlSerComment(@NonNull Location pos, @NonNull String value) {
		super(pos);
		this.value = value;
	}
	
	public @NonNull String text() {
		return value;
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Prints the comment text highlighted in white on a single line, regardless of level.
		out.printfln("SsdComment[$[#1 (fg=white)]]",value);
	}
	
	@Override
	public @NonNull String toString() {
		return "XmlComment[" + value + "]";
	}
}
