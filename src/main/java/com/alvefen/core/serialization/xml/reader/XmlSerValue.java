/*
 * A text token holding a raw string and the token type it was read as. toString and debug show the
 * string through XmlSerNamedTokenBase.cleanString. debug then prints any attached annotations,
 * options and comments in an indented block, in the same order as the base class.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerValue
		extends XmlSerTokenBase
		implements XmlSerToken {

	/**
	 * Kept as read; XmlSerObjectReader collapses newlines and trims when it builds a node value.
	 */
	private final @NonNull String value;
	private final @NonNull XmlSerTokenType tokenType;

	public XmlSerValue(@NonNull Location pos,
			@NonNull XmlSerTokenType tokenType,
			@NonNull String value) {
		super(pos);
		this.tokenType = tokenType;
		this.value = value;
	}

	public @NonNull String value() {
		return value;
	}

	@Override
	public @NonNull String toString() {
		return "XmlSerValue["+XmlSerNamedTokenBase.cleanString(this.value)+"]";
	}

	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out,
			@NonNull Level level) {
		out.printfln("XmlSerValue[$[#1 (fg=white)]]",XmlSerNamedTokenBase.cleanString(this.value));
		// The indented block opens only when the token has attached items, so a plain value prints
		// on a single line.
		if (isComplex()) {
			try (FormattedText.FormattedTextWriter childOut = out.start(IndentedText.format);) {
				for(XmlSerAnnotation child:this.annotations) {
					child.debug(ctx,childOut,level);
				}
				for (XmlSerOption child:this.options) {
					child.debug(ctx,childOut,level);
				}
				for (XmlSerComment child:this.comments) {
					child.debug(ctx,childOut,level);
				}
			}
		}
	}
}
