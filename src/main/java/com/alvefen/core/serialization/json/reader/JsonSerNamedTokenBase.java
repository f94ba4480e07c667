/*
 * Base for named tokens that hold an ordered list of child tokens, with a lookup of some children
 * by name. The one-argument addChild only appends to the list, while the named forms also index
 * the child. A later child with the same name replaces the earlier one in the lookup, but both
 * stay in the list. isComplex, toString and debug all read the child list to choose between a
 * one-line rendering and an indented, per-child rendering.
 */
package com.alvefen.core.serialization.json.reader;

import com.fasterxml.jackson.core.JsonLocation;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class JsonSerNamedTokenBase extends JsonSerTokenBase {

	protected final @NonNull String name;
	/**
	 * Every addChild overload appends here, so this keeps all children in insertion order;
	 * values() exposes it read-only.
	 */
	protected final @NonNull List<JsonSerToken> children;
	protected final @NonNull Map<String, JsonSerToken> namedChildren;

	public JsonSerNamedTokenBase(@NonNull JsonSerPosition pos, @NonNull String name) {
		super(pos);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}

	public JsonSerNamedTokenBase(@NonNull JsonLocation pos, @NonNull String name) {
		super(pos);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}

	public JsonSerNamedTokenBase(@NonNull JsonSerTokenBase root, @NonNull String name) {
		super(root);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}

	public @Nullable JsonSerToken tryGetNamedValue(@NonNull String name) {
		return this.namedChildren.get(name);
	}

	public @NonNull List<JsonSerToken> values() {
		return Collections.unmodifiableList(this.children);
	}

	public void addChild(@NonNull String name, @NonNull JsonSerToken value) {
		this.children.add(value);
		this.namedChildren.put(name, value);
	}

	public void addChild(@NonNull JsonSerNamedValueSet value) {
		this.children.add(value);
		this.namedChildren.put(value.key(), value);
	}

	public void addChild(@NonNull JsonSerToken value) {
		this.children.add(value);
	}

	@Override
	public boolean isComplex() {
		// A node with values is complex when any child is complex, or when a named child holds
		// more than one value. For example, a child with values 1 and 2 makes the parent complex,
		// while a child with just 1 does not. Otherwise, and for a node with no values, the base
		// class decides.
		if (hasValue())
			for (var child : children) {
				if (child instanceof JsonSerNamedTokenBase childNode) {
					if (childNode.isComplex() || childNode.size() > 1)
						return true;
				} else if (child instanceof JsonSerTokenBase childNode) {
					if (childNode.isComplex())
						return true;
				}
			}
		return super.isComplex();
	}

	@Override
	public @NonNull String toString() {
		if (!hasValue())
			return name;
		if (!isComplex()) {
			// A single child prints as name=value, several simple children as name=a, b.
			if (size()==1)
				return name + "=" + children.get(0);
			return name + "=" + children.stream()
					.map(String::valueOf)
					.collect(Collectors.joining(", "));
		}
		return name + "=...";
	}

	public boolean hasValue() {
		return !children.isEmpty();
	}

	public int size() {
		return children.size();
	}

	/**
	 * Collapses each run of whitespace into one space so a child fits on one debug line; a null
	 * value becomes the text null.
	 */
	static final @NonNull String cleanString(Object value) {
		return String.valueOf(value).replaceAll("\\s+", " ");
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		if (!isComplex()) {
			if (children.isEmpty()) {
				out.printfln("$[#1][$[#2 (fg=white)]]", getClass().getSimpleName(), name);
				return;
			}
			// A simple node with values prints inline only when the level meets INFO; otherwise it
			// falls through to the indented form below.
			if (level.meets(Level.INFO)) {
				out.printf("$[#1][$[#2 (fg=white)]]", getClass().getSimpleName(), name);
				var first = true;
				for (Object child : children) {
					if (first) {
						out.printf(" = ");
						first = false;
					} else {
						out.printf(", ");
					}
					out.printf("$[#1 (fg=white)]", cleanString(child));
				}
				out.println();
				return;
			}
		}
		out.printfln("$[#1][$[#2 (fg=white)]]", getClass().getSimpleName(), name);
		try (FormattedText.FormattedTextWriter childOut = out.start(IndentedText.format)) {
			for (JsonSerComment child : comments) {
				child.debug(ctx, childOut, level);
			}
			for (JsonSerAnnotation child : annotations) {
				child.debug(ctx, childOut, level);
			}
			for (JsonSerOption child : options) {
				child.debug(ctx, childOut, level);
			}
			for (Object child : children) {
				if (child instanceof JsonSerTokenBase value) {
					value.debug(ctx, childOut, level);
				} else if (child == null) {
					childOut.printfln("null");
				} else {
					childOut.printfln("$[#1][$[#2 (fg=white)]]",
							child.getClass().getSimpleName(),
							cleanString(child));
				}
			}
		}
	}
}
