/*
 * Base for named tokens that own an ordered list of child tokens, filled by read() from a child
 * reader of the parent token reader. Every child lands in the children list. Children added with a
 * name, including key-headed value sets, are also indexed in namedChildren for lookup by
 * tryGetNamedValue. isComplex, toString and debug each choose between a one-line and a nested
 * rendering based on those children.
 */
package com.alvefen.core.serialization.ssd.io;

import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class SsdNamedTokenBase extends SsdTokenBase {
	protected final @NonNull String name;
	protected final @NonNull List<@NonNull SsdToken> children;
	protected final @NonNull Map<String, SsdToken> namedChildren;
	
	public SsdNamedTokenBase(@NonNull SsdPosition pos, @NonNull String name) {
		super(pos);
		this.name=name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}
	
	public SsdNamedTokenBase(@NonNull SsdTokenBase root,@NonNull String name) {
		super(root);
		this.name=name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}
	
	public SsdNamedTokenBase(@NonNull SsdPosition pos,@NonNull String name,@NonNull SsdTokenReader reader) throws IOException {
		super(pos,reader);
		this.name=name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
		read(reader);
	}
	
	/**
	 * Does nothing when the parent has no children; otherwise reads tokens until null, and each
	 * SsdKey token becomes an SsdNamedValueSet that reads its own values through the same reader
	 * before the loop continues.
	 */
	protected void read(@NonNull SsdTokenReader parent) throws IOException {
		if (!parent.hasChildren()) return;
		// try-with-resources closes the child reader once the loop ends or an IOException escapes.
		try (SsdTokenReader reader = parent.childReader()) {
			@Nullable SsdToken t = reader.readToken();
			while (t!=null) {
				if (t instanceof SsdKey) {
					addChild(new SsdNamedValueSet((SsdKey)t,reader));
				} else if (t!=null) addChild(t);
				t = reader.readToken();
			}
		}
	}
	
	public @Nullable SsdToken tryGetNamedValue(@NonNull String name) {
		return namedChildren.get(name);
	}
	
	public @NonNull List<@NonNull SsdToken> values() {
		return Collections.unmodifiableList(children);
	}
	
	public void addChild(@NonNull String name,@NonNull SsdToken value) {
		children.add(value);
		// A duplicate name replaces the earlier map entry while both tokens stay in children, so
		// values() can hold more entries than namedChildren.
		namedChildren.put(name, value);
	}
	
	public void addChild(@NonNull SsdNamedValueSet value) {
		children.add(value);
		namedChildren.put(value.key(), value);
	}
	
	/**
	 * Unnamed children are reachable only through values().
	 */
	public void addChild(@NonNull SsdToken value) {
		children.add(value);
	}
	
	@Override
	public boolean isComplex() {
		// A token with children counts as complex when any named child is complex or holds more
		// than one value, or when any other token-base child is complex; e.g. a child "a" holding
		// 1 and 2 makes the parent complex, while plain children 1 and 2 do not.
		if (!hasValue()) return super.isComplex();
		for (Object child: children)
			if (child instanceof SsdNamedTokenBase) {
				SsdNamedTokenBase childNode = (SsdNamedTokenBase)child;
				if (childNode.isComplex()||(childNode.size()>1)) return true;
			} else if (child instanceof SsdTokenBase) {
				SsdTokenBase childNode = (SsdTokenBase)child;
				if (childNode.isComplex()) return true;
			}
		return super.isComplex();
	}
	
	@Override
	public @NonNull String toString() {
		if (!hasValue()) return name;
		if (!isComplex()) {
			// Example: name "x" with children 1 and 2 prints "x=1, 2"; with the single child 1 it
			// prints "x=1".
			if (size()==1) return name+"="+children.get(0);
			return name+"="+children.stream().map(String::valueOf).collect(Collectors.joining(", "));
		}
		return name+"=...";
	}
	
	
	public boolean hasValue() {
		return !children.isEmpty();
	}
	
	public int size() {
		return children.size();
	}
	
	/**
	 * Collapses each run of whitespace, newlines included, into one space so a child prints on a
	 * single debug line; e.g. "a\n  b" becomes "a b".
	 */
	final static @NonNull String cleanString(Object value) {
		return String.valueOf(value).replaceAll("\\s+", " ");
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Simple tokens print inline: with no children, just the class and name; at INFO level or
		// above, also their cleaned children after " = ". Otherwise they, like complex tokens,
		// fall through to the indented listing.
		if (!isComplex()) {
		if (children.isEmpty()) {
			out.printfln("$[#1][$[#2 (fg=white)]]",getClass().getSimpleName(),name);
			return;
		} else if (level.meets(Level.INFO)) {
			out.printf("$[#1][$[#2 (fg=white)]]",getClass().getSimpleName(),name);
			boolean first=true;
			for (Object child: children) {
				if (first) {out.printf(" = ");first=false;} else out.printf(", ");
				out.printf("$[#1 (fg=white)]",cleanString(child));
			}
			out.println();
			return;
		}
		}
		out.printfln("$[#1][$[#2 (fg=white)]]",getClass().getSimpleName(),name);
		// Comments, annotations and options are printed before the children, each one indent
		// deeper.
		try (FormattedText.@NonNull FormattedTextWriter childOut = out.start(IndentedText.format)) {
			for (SsdComment child : comments) child.debug(ctx,childOut,level);
			for (SsdAnnotation child : annotations) child.debug(ctx,childOut,level);
			for (SsdOption child : options) child.debug(ctx,childOut,level);
			for (SsdToken child: children) {
				if (child instanceof SsdTokenBase)
					((SsdTokenBase)child).debug(ctx,childOut,level);
				else if (child==null) childOut.printfln("null");
				else childOut.printfln("$[#1][$[#2 (fg=white)]]",child.getClass().getSimpleName(),cleanString(child));
			}
		}
	}
}
