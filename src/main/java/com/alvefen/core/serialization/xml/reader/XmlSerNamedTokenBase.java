/*
 * A base for named tokens holding an ordered list of child tokens, some of which can also be
 * looked up by name. Children are added through addChild. isComplex decides whether the node can
 * be printed compactly, and toString and debug use that choice to print the node either on one
 * line or with nested output.
 */
package com.alvefen.core.serialization.xml.reader;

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

import javax.xml.stream.Location;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class XmlSerNamedTokenBase extends XmlSerTokenBase {
	
	protected final @NonNull String name;
	/**
	 * Every added value goes into children in order; namedChildren holds only those added with a
	 * name. A repeated name replaces the earlier map entry, while both values stay in the list.
	 */
	protected final @NonNull List<XmlSerToken> children;
	protected final @NonNull Map<String,XmlSerToken> namedChildren;

	public XmlSerNamedTokenBase(@NonNull XmlSerPosition pos,@NonNull String name) {
		super(pos);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}
	
	public XmlSerNamedTokenBase(@NonNull Location pos,@NonNull String name) {
		super(pos);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}
	
	public XmlSerNamedTokenBase(@NonNull XmlSerTokenBase root,@NonNull String name) {
		super(root);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}
	
	public @Nullable XmlSerToken tryGetNamedValue(@NonNull String name) {
		return namedChildren.get(name);
	}
	
	/**
	 * A read-only view, so it reflects later addChild calls.
	 */
	public @NonNull List<XmlSerToken> values() {
		return Collections.unmodifiableList(children);
	}
	
	public void addChild(@NonNull String name,@NonNull XmlSerToken value) {
		children.add(value);
		namedChildren.put(name,value);
	}
	
	public void addChild(@NonNull XmlSerToken value) {
		children.add(value);
	}
	
	@Override
	public boolean isComplex() {
		// Complex if any named child is itself complex or holds more than one value, or any other
		// base-token child is complex. Otherwise the base result applies. For example, a child "x"
		// with values [1, 2] makes its parent complex.
		if (hasValue()) {
			for (Object child: children) {
				if (child instanceof XmlSerNamedTokenBase childNode) {
					if (childNode.isComplex()) {
						return true;
					}
					if (childNode.size() > 1) {
						return true;
					}
				} else if (child instanceof XmlSerTokenBase childNode) {
					if (childNode.isComplex()) {
						return true;
					}
				}
			}
		}
		return super.isComplex();
	}
	
	@Override
	public @NonNull String toString() {
		// Gives "name" with no values, "name=v" for one value, "name=a, b" for several simple
		// values and "name=..." when complex.
		if (!hasValue()) {
			return name;
		}
		if (!isComplex()) {
			if (size() == 1) {
				return name + "=" + children.get(0);
			}
			return name + "=" +
			        children.stream()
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
	 * Collapses every run of whitespace to a single space; a null value becomes "null".
	 */
	final static @NonNull String cleanString(Object value) {
		return String.valueOf(value).replaceAll("\\s+", " ");

	}
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out,@NonNull Level level) {
		// Simple nodes with values print inline and return early when the level meets INFO. At
		// other levels they print only the header and fall through to the indented block, like
		// complex nodes do.
		if (isComplex()) {
			out.printfln("$[#1][$[#2 (fg=white)]]" , getClass().getSimpleName(),name);
		} else {
			if (children.isEmpty()) {
				out.printfln("$[#1][$[#2 (fg=white)]]",getClass().getSimpleName(),name);
				return;
			}
			if (level.meets(Level.INFO)) {
				out.printf("$[#1][$[#2 (fg=white)]]",getClass().getSimpleName(),name);
				boolean first=true;
				for (var child: children) {
					if (first) {
						out.printf(" = ");
						first = false;
					} else {
						out.printf(", ");
					}
					out.printf("$[#1 (fg=white)]",cleanString(child));
				}
				out.println();
				return;
			} else {
				out.printfln("$[#1][$[#2 (fg=white)]]",getClass().getSimpleName(),name);
			}
		}
		// The indented block lists comments, then annotations, then options, then children.
		try (var childOut = out.start(IndentedText.format)) {
			for (XmlSerComment child: comments) {
				child.debug(ctx,childOut, level); 
			}
			for (XmlSerAnnotation child: annotations) {
				child.debug(ctx,childOut, level);
			}
			for (XmlSerOption child: options) {
				child.debug(ctx,childOut, level);
			}
			for (XmlSerToken child: children) {
				// Base-token children print their own debug output, null children print "null",
				// and any other token prints its class name and cleaned string.
				if (child instanceof XmlSerTokenBase) {
					((XmlSerTokenBase) child).debug(ctx, childOut, level);
					continue;
				}
				if (child == null) {
					childOut.printfln("null");
					continue;
				}
				childOut.printfln("$[#1][$[#2 (fg=white)]]",child.getClass().getSimpleName(),cleanString(child));
			}
		}
	}
}
