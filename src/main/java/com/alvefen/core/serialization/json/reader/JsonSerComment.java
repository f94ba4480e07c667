/*
 * Holds the text of a comment read from json input together with its source position, and prints
 * that text for debugging.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonSerComment extends JsonSerTokenBase {

	private final @NonNull String value;

	/**
	 * The base class records the position from the Jackson location, and the text is stored as
	 * given.
	 */
	public JsonSerComment(@NonNull JsonLocation pos, @NonNull String value) {
		super(pos);
		this.value = value;
	}

	public @NonNull String text() {
		return value;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("SsdComment[$[#1 (fg=white)]]",value);
	}

	@Override
	public @NonNull String toString() {
		return "JsonComment[" + value + "]";
	}

}
