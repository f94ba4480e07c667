/*
 * Base state for XML tokens: a position and lists of annotations, options and comments. Tokens
 * built from a Location or a position start with empty immutable lists. The copy constructor
 * shares the same position and list objects with the token it copies. debug prints toString and
 * then, only when some list is non-empty, prints each attached item in an indented block.
 */
package com.alvefen.core.serialization.xml.reader;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class XmlSerTokenBase
		implements Debuggable {
	protected final @NonNull XmlSerPosition pos;
	protected final @NonNull List<XmlSerAnnotation> annotations;
	protected final @NonNull List<XmlSerOption> options;
	protected final @NonNull List<XmlSerComment> comments;

	/**
	 * Shares, rather than copies, the position and lists of root, so both tokens hold the same
	 * list objects.
	 */
	XmlSerTokenBase(@NonNull XmlSerTokenBase root) {
		this.pos = root.pos;
		this.annotations = root.annotations;
		this.options = root.options;
		this.comments = root.comments;
	}

	XmlSerTokenBase(@NonNull Location loc) {
		this.pos = new XmlSerPosition(loc);
		// Collections.emptyList is immutable, so adding to these lists throws
		// UnsupportedOperationException.
		this.annotations = Collections.emptyList();
		this.options = Collections.emptyList();
		this.comments = Collections.emptyList();
	}

	XmlSerTokenBase(@NonNull XmlSerPosition pos) {
		this.pos = pos;
		this.annotations = Collections.emptyList();
		this.options = Collections.emptyList();
		this.comments = Collections.emptyList();
	}

	public @NonNull List<XmlSerAnnotation> annotations() {
		return annotations;
	}

	public @NonNull List<XmlSerComment> comments() {
		return comments;
	}

	public @NonNull List<XmlSerOption> options() {
		return options;
	}

	/**
	 * Linear search returning the first annotation whose key equals name, or null when none does
	 * or the list is empty.
	 */
	public @Nullable XmlSerAnnotation tryGetNamedAnnotation(String name) {
		for (XmlSerAnnotation annotation : annotations) {
			if (annotation.key().equals(name))
				return annotation;
		}
		return null;
	}

	/**
	 * True when any attached list is non-empty; debug uses this to decide whether to open an
	 * indented block.
	 */
	boolean isComplex() {
		return !annotations.isEmpty() ||
				!options.isEmpty() ||
				!comments.isEmpty();
	}

	public @NonNull XmlSerPosition location() {
		return pos;
	}

	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1]",toString());
		if (isComplex()) {
			// Attached items print in a fixed order of annotations, options and comments, and
			// try-with-resources ends the indented section.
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
