/*
 * Shared state for tokens: a position and lists of annotations, options and comments. The location
 * and position constructors start with empty lists from Collections.emptyList. The copy
 * constructor reuses the root's position and list objects. debug prints the token and, when
 * present, its attached items indented.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

// Common base for tokens: a position plus annotations, options and comments.
class JsonSerTokenBase implements Debuggable {
	protected final @NonNull JsonSerPosition pos;
	protected final @NonNull List<JsonSerAnnotation> annotations;
	protected final @NonNull List<JsonSerOption> options;
	protected final @NonNull List<JsonSerComment> comments;

	/**
	 * Shares the root's lists rather than copying them, so both tokens see the same contents.
	 */
	JsonSerTokenBase(@NonNull JsonSerTokenBase root) {
		this.pos = root.pos;
		this.annotations = root.annotations;
		this.options = root.options;
		this.comments = root.comments;
	}	
	JsonSerTokenBase(@NonNull JsonLocation loc) {
		this.pos = new JsonSerPosition(loc);
		this.annotations = Collections.emptyList();
		this.options = Collections.emptyList();
		this.comments = Collections.emptyList();
	}
	
	JsonSerTokenBase(@NonNull JsonSerPosition pos) {
		this.pos = pos;
		this.annotations = Collections.emptyList();
		this.options = Collections.emptyList();
		this.comments = Collections.emptyList();
	}

	public @NonNull List<JsonSerAnnotation> annotations() {
		return annotations;
	}

	public @NonNull List<JsonSerComment> comments() {
		return comments;
	}

	public @NonNull List<JsonSerOption> options() {
		return options;
	}
	/**
	 * Linear search that returns the first annotation whose key equals name, or null if none
	 * matches.
	 */
	public @Nullable JsonSerAnnotation tryGetNamedAnnotation(String name) {
		for (JsonSerAnnotation annotation : annotations) {
			if (annotation.key().equals(name))
				return annotation;
		}
		return null;
	}
	/**
	 * Lets debug skip the indented block for tokens that carry nothing extra.
	 */
	boolean isComplex() {
		return !annotations.isEmpty() || !options.isEmpty() || !comments.isEmpty();
	}
	@NonNull JsonSerPosition pos() {
		return pos;
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,@NonNull Level level) {
		out.printfln("$[#1]", this.toString());
		if (isComplex())
			try (FormattedText.FormattedTextWriter childOut = out.start(IndentedText.format)) {
				for (JsonSerAnnotation child : annotations)
					child.debug(ctx, childOut,level);
				for (JsonSerOption child : options)
					child.debug(ctx, childOut,level);
				for (JsonSerComment child : comments)
					child.debug(ctx, childOut, level);
			}
	}
}
