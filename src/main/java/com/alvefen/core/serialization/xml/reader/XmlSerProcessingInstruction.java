/*
 * Token for an XML processing instruction, holding its target and its data text. debug prints the
 * target in yellow and the data in white, while toString gives "target=value".
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;

public class XmlSerProcessingInstruction
		extends XmlSerTokenBase
		implements XmlSerToken {

	private final @NonNull String target;
	private final @NonNull String value;

	public XmlSerProcessingInstruction(@NonNull Location pos,
			@NonNull String target,
			@NonNull String value) {
		super(pos);
		this.target = target;
		this.value = value;
	}

	public @NonNull String target() {
		return this.target;
	}

	/**
	 * Returns the instruction's data, which is stored in the value field.
	 */
	public @NonNull String text() {
		return this.value;
	}

	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out,
			@NonNull Level level) {
		out.printfln("XmlProcessingInstr[$[#1 (fg=yellow)] $[#2 (fg=white)]]",this.target,this.value);
	}

	@Override
	public @NonNull String toString() {
		return "XmlProcessingInstr["+target+"="+value+"]";
	}
}
