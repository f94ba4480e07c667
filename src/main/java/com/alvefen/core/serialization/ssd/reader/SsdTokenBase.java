/*
 * Holds what every token shares: a position and the annotations, options and comments that
 * preceded it in the input. Tokens either pull these lists from a reader, start with empty lists,
 * or share another token's lists.
 */
package com.alvefen.core.serialization.ssd.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class SsdTokenBase implements Debuggable {

	protected final @NonNull SsdPosition pos;
	protected final @NonNull List<SsdAnnotation> annotations;
	protected final @NonNull List<SsdOption> options;
	protected final @NonNull List<SsdComment> comments;

	/**
	 * Shares the same list objects as the given token rather than copying them, so both tokens see
	 * one set of attachments.
	 */
	SsdTokenBase(@NonNull SsdTokenBase root) {
		pos = root.pos;
		annotations = root.annotations;
		options = root.options;
		comments = root.comments;
	}

	/**
	 * For tokens built without a reader. All three lists are immutable and empty, so isComplex is
	 * false.
	 */
	SsdTokenBase(@NonNull SsdPosition pos) {
		this.pos = pos;
		annotations = Collections.emptyList();
		options = Collections.emptyList();
		comments = Collections.emptyList();
	}

	/**
	 * Each consume call empties the reader's buffer. Each buffered item therefore attaches to
	 * exactly one token, the first one built after it was read.
	 */
	SsdTokenBase(@NonNull SsdPosition pos, @NonNull SsdTokenReader reader) {
		this.pos = pos;
		annotations = reader.consumeAnnotations();
		options = reader.consumeOptions();
		comments = reader.consumeComments();
	}

	public @NonNull List<SsdAnnotation> annotations() {
		return annotations;
	}

	public @NonNull List<SsdComment> comments() {
		return comments;
	}

	public @NonNull List<SsdOption> options() {
		return options;
	}

	/**
	 * Linear scan that returns the first annotation whose key equals the name, or null when none
	 * matches.
	 */
	public @Nullable SsdAnnotation tryGetNamedAnnotation(String name) {
		for (var annotation : annotations)
			if (annotation.key().equals(name))
				return annotation;
		return null;
	}

	/**
	 * True when any attachment exists. Debug output uses it to decide whether to open an indented
	 * block.
	 */
	boolean isComplex() {
		return !annotations.isEmpty() || !options.isEmpty() || !comments.isEmpty();
	}

	@NonNull SsdPosition pos() {
		return pos;
	}

	/**
	 * Falls back to toString for the headline, then indents the attachments in the fixed order
	 * annotations, options, comments.
	 */
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1]", toString());
		if (isComplex())
			try (var childOut = out.start(IndentedText.format)) {
				for (var child : annotations)
					child.debug(ctx, childOut, level);
				for (var child : options)
					child.debug(ctx, childOut, level);
				for (var child : comments)
					child.debug(ctx, childOut, level);
			}
	}
}
