/*
 * Base for SSD reader tokens that carry a name and nested child tokens, such as key value sets,
 * annotations and options. read pulls tokens from a child reader and turns each key into an
 * SsdNamedValueSet that reads its own children recursively, so the resulting tree mirrors the
 * input nesting. Children are kept in input order, and those added with a name are also indexed
 * for lookup. isComplex, toString and debug decide how compactly the tree is shown.
 */
package com.alvefen.core.serialization.ssd.reader;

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
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class SsdNamedTokenBase extends SsdTokenBase {
	protected final @NonNull String name;
	/**
	 * Holds every child in input order, named or not.
	 */
	protected final @NonNull List<@NonNull SsdToken> children;
	/**
	 * Holds only named children. A repeated name keeps the last token added under it, while
	 * children keeps both.
	 */
	protected final @NonNull Map<String,SsdToken> namedChildren;

	public SsdNamedTokenBase(@NonNull SsdPosition pos, @NonNull String name) {
		super(pos);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}

	public SsdNamedTokenBase(@NonNull SsdTokenBase root, @NonNull String name) {
		super(root);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
	}
	
	public SsdNamedTokenBase(@NonNull SsdPosition pos, @NonNull String name, @NonNull SsdTokenReader reader) throws IOException {
		super(pos,reader);
		this.name = name;
		this.children = new ArrayList<>();
		this.namedChildren = new HashMap<>();
		read(reader);
	}

	/**
	 * Nothing is read when the parent reports no children. Each key's value set takes its own
	 * nested tokens from the same child reader before the loop continues, and the child reader is
	 * closed when the loop ends.
	 */
	protected void read(@NonNull SsdTokenReader parent) throws IOException {
		if (!parent.hasChildren())
			return;
		try (var reader = parent.childReader()) {
			for (@Nullable SsdToken t = reader.readToken(); t != null; t = reader.readToken()) {
				if (t instanceof SsdKey key)
					addChild(new SsdNamedValueSet(key, reader));
				else if (t != null)
					addChild(t);
			}
		}
	}
	
	/**
	 * Returns null for an index at or beyond the child count instead of throwing.
	 */
	public @Nullable SsdToken tryGetChild(@NonNull int idx) {
		if (children.size() > idx)
			return children.get(idx);
		else
			return null;
	}

	/**
	 * Behaves like tryGetChild but throws NoSuchElementException instead, for example "Child[#3]"
	 * for index 3 on a node with three children.
	 */
	public @NonNull SsdToken getChild(@NonNull int idx) {
		@Nullable SsdToken child = tryGetChild(idx);
		if (child != null)
			return child;
		else
			throw new NoSuchElementException("Child[#" + idx + "]");
	}

	public @Nullable SsdToken tryGetNamedValue(@NonNull String name) {
		return namedChildren.get(name);
	}
	
	/**
	 * Returns a read-only view over the live children list, so later additions show through.
	 */
	public @NonNull List<@NonNull SsdToken> values() {
		return Collections.unmodifiableList(children);
	}

	public void addChild(@NonNull String name, @NonNull SsdToken value) {
		this.children.add(value);
		this.namedChildren.put(name,value);
	}

	public void addChild(@NonNull SsdNamedValueSet value) {
		this.children.add(value);
		this.namedChildren.put(value.key(),value);
	}

	/**
	 * Unnamed children are reachable only by index, never through tryGetNamedValue.
	 */
	public void addChild(@NonNull SsdToken value) {
		this.children.add(value);
		
	}
	
	@Override
	public boolean isComplex() {
		// A node counts as complex when any named child is itself complex or holds more than one
		// value, or when any other token child is complex. For example, a=(b=(1,2)) is complex
		// because b has two values, while a=(b=1) falls through to the inherited check.
		if (hasValue()) {
			for (var child : children) {
				if (child instanceof SsdNamedTokenBase childNode) {
					if (childNode.isComplex() || (childNode.size() > 1))
							return true;
				} else if (child instanceof SsdTokenBase childNode) {
					if (childNode.isComplex())
						return true;
				}
			}
		}
		return super.isComplex();
	}
	
	@Override
	public @NonNull String toString() {
		if (!hasValue())
			return name;
		else if (!isComplex()) {
			// For a non-complex node, one child gives "name=child" and several give "name=c1, c2".
			if (size() == 1)
				return this.name + "=" + this.children.get(0);
			else
				return this.name + "=" + this.children.stream().map(String::valueOf).collect(Collectors.joining(", "));
		} else
			return this.name + "=...";
	}

	public boolean hasValue() {return !children.isEmpty();}
	public int size() {return children.size();}


	/**
	 * Collapses each whitespace run to a single space, so "a\n  b" becomes "a b"; a null value
	 * becomes "null".
	 */
	static final @NonNull String cleanString(Object value) {
		return String.valueOf(value).replaceAll("\\s+"," ");
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx,
			FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Non-complex nodes print compactly. With no children only the header is printed; when the
		// level meets INFO, a single line "Class[name] = v1, v2" is printed with cleaned values.
		// Any other case falls through to the full form.
		if (!isComplex()) {
			if (children.isEmpty()) {
				out.printfln("$[#1][$[#2 (fg=white)]]", this.getClass().getSimpleName(),this.name);
				return;
			}
			if (level.meets(Level.INFO)) {
				out.printf("$[#1][$[#2 (fg=white)]]", this.getClass().getSimpleName(),this.name);
				boolean first = true;
				for (var child : children) {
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
		// The full form prints a header line, then, indented, the comments, annotations and
		// options inherited from the token base, and then each child.
		out.printfln("$[#1][$[#2 (fg=white)]]", this.getClass().getSimpleName(),this.name);
		
		try (var childOut = out.start(IndentedText.format)) {
			for (var child : comments) 
				child.debug(ctx, childOut, level);
			for (var child : annotations) 
				child.debug(ctx, childOut, level);
			for (var child : options) 
				child.debug(ctx, childOut, level);
			for (var child : children)
				if (child instanceof SsdTokenBase childNode)
					childNode.debug(ctx, childOut, level);
				else if (child == null)
					childOut.printfln("null");
				else 
					childOut.printfln("$[#1][$[#2 (fg=white)]]", child.getClass().getSimpleName(),cleanString(child));
		}
	}
	
}
