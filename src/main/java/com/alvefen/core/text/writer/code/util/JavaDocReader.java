/*
 * Scans Java source one code point at a time, collects the text of doc comments, and files each in
 * the repo's map under the qualified name of the class, enum, enum constant or AttributeType
 * declaration it precedes. read splits input into tokens, dropping modifiers, annotations and line
 * comments, and calls itself on each '{' with the enclosing name, returning at the matching '}'.
 * Doc text waits in currentJavaDoc from readJavaDoc, which fills it, until the end of the next
 * declaration, which stores or discards it.
 */
package com.alvefen.core.text.writer.code.util;

import com.alvefen.core.data.codepoint.CpReader;
import com.alvefen.core.lang.MultiPartName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.checkerframework.checker.nullness.qual.NonNull;

class JavaDocReader
		implements AutoCloseable {
	private final @NonNull JavaDocRepo repo;
	private final @NonNull CpReader reader;
	/**
	 * Set while the constants of an enum body are read, so ',', ';' and '}' end a constant instead
	 * of a declaration.
	 */
	private @NonNull boolean enumValue = false;
	final @NonNull StringBuilder currentJavaDoc = new StringBuilder(80);

	JavaDocReader(@NonNull CpReader reader, @NonNull JavaDocRepo repo) {
		this.repo = repo;
		this.reader = reader;
	}

	@Override
	public void close() {
		reader.close();
	}

	public void readJavaDoc() {
		currentJavaDoc.setLength(0);
		boolean newLine = true;
		boolean lastCharWasStar = false;
		boolean first = true;
		while (reader.hasMore()) {
			int ch = reader.read();
			// A star is held back one character: before '/' it ends the comment, at a line start
			// it is dropped, and mid-text it is written out.
			if (lastCharWasStar) {
				if (ch == '/')
					return;
				lastCharWasStar = false;
				if (!newLine)
					currentJavaDoc.append('*');
			}
			if (ch == '\n') {
				if (!first)
					currentJavaDoc.append("\n");
				first = false;
				newLine = true;
			} else if (ch == '\r') {
				// Ignore
			} else if (Character.isWhitespace(ch)) {
				if (!newLine)
					currentJavaDoc.appendCodePoint(ch);
			} else if (ch == '*') {
				lastCharWasStar = true;
			} else {
				newLine = false;
				currentJavaDoc.appendCodePoint(ch);
			}
		}

	}

	/**
	 * Modifier keywords are dropped so that the declaration keyword or type is the first token.
	 */
	public static final @NonNull HashSet<String> tokensToIgnore = new HashSet<>(Arrays
			.asList("public", "private", "protected", "final", "static", "abstract", "sealed", "non-sealed"));

	public void read(@NonNull MultiPartName name, @NonNull String parent) {
		var token = new StringBuilder();
		var tokens = new ArrayList<String>();
		boolean comment = false;
		int paren = 0;
		int annotationStart = -1;
		while (reader.hasMore()) {
			int ch = reader.read();
			if (comment) {
				if (ch == '\n') {
					comment = false;
					if (!token.isEmpty()) {
						String tok = token.toString();
						token.setLength(0);
						if (!tok.startsWith("@") && !tokensToIgnore.contains(tok))
							tokens.add(tok);
					}
				}
			} else if (ch == '*' && token.length() == 1 && token.charAt(0) == '/') {
				// A "/" token followed by '*' opens a block comment whose text is read into
				// currentJavaDoc.
				token.setLength(0);
				readJavaDoc();
			} else if (ch == '/' && token.length() > 0 && token.charAt(token.length() - 1) == '/') {
				// A second '/' opens a line comment: the first slash comes off the token, the rest
				// of the line is skipped, and the token is flushed at the line break.
				token.setLength(token.length() - 1);
				comment = true;
			} else if (enumValue && (ch == ',' || ch == ';' || ch == '}')) {
				// The constant's name may still be in token, as in "RED,". The last constant may
				// end with '}' instead of ';'.
				if (!token.isEmpty()) {
					tokens.add(token.toString());
					token.setLength(0);
				}
				if (!currentJavaDoc.isEmpty()) {
					// A constant's doc goes under the enum name plus the constant, e.g. RED inside
					// enum Color gives Color.RED; with no constant name it goes under the enum
					// itself.
					if (tokens.isEmpty())
						repo.map.put(name, currentJavaDoc.toString());
					else
						repo.map.put(name.append(tokens.get(0)), currentJavaDoc.toString());
					currentJavaDoc.setLength(0);
				}
				// ';' or '}' ends the constant list, so later members are read as ordinary
				// declarations.
				if (ch != ',')
					enumValue = false;
				tokens.clear();
				if (ch == '}')
					return;
			} else if ((ch == ';' || ch == '{' || ch == '}') && paren == 0) {
				if (!token.isEmpty()) {
					String tok = token.toString();
					token.setLength(0);
					if (!tok.startsWith("@") && !tokensToIgnore.contains(tok))
						tokens.add(tok);
				}
				// A class or enum name applies only to its own block.
				MultiPartName inner = name;
				// Only package, class, enum and AttributeType declarations use the doc text; for
				// any other, such as a method, it is discarded.
				if (!tokens.isEmpty()) {
					// A package statement replaces name for the rest of this level, so class names
					// after it are qualified by the package.
					if (tokens.size() >= 2 && tokens.get(0).equals("package"))
						name = MultiPartName.fromFullyQualifiedString(tokens.get(1));
					else if (tokens.size() >= 2 && tokens.get(0).equals("class")) {
						inner = name.append(MultiPartName.fromFullyQualifiedString(tokens.get(1)));
						enumValue = false;
						if (!currentJavaDoc.isEmpty()) {
							repo.map.put(inner, currentJavaDoc.toString());
							currentJavaDoc.setLength(0);
						}
					} else if (tokens.size() >= 2 && tokens.get(0).equals("enum")) {
						inner = name.append(MultiPartName.fromFullyQualifiedString(tokens.get(1)));
						enumValue = true;
						if (!currentJavaDoc.isEmpty()) {
							repo.map.put(inner, currentJavaDoc.toString());
							currentJavaDoc.setLength(0);
						}
					} else if (tokens.size() >= 2 && tokens.get(0).startsWith("AttributeType")) {
						// For a declaration whose first token starts with AttributeType, the doc
						// is filed under the next token, the declared name.
						MultiPartName attrName = name.append(MultiPartName.fromFullyQualifiedString(tokens.get(1)));
						if (!currentJavaDoc.isEmpty()) {
							repo.map.put(attrName, currentJavaDoc.toString());
							currentJavaDoc.setLength(0);
						}
					} else
						currentJavaDoc.setLength(0);
					tokens.clear();
				}
				// Other blocks, such as method bodies, recurse under the unchanged name, so nested
				// declarations keep the outer qualification.
				if (ch == '{') {
					read(inner, token.toString());
					token.setLength(0);
				}
				if (ch == '}')
					return;
			} else if (Character.isWhitespace(ch)) {
				if (!token.isEmpty()) {
					String tok = token.toString();
					token.setLength(0);
					if (!tok.startsWith("@") && !tokensToIgnore.contains(tok))
						tokens.add(tok);
				}
			} else if (ch == '=' || ch == ',' || ch == '(' || ch == ')') {
				boolean annotation = false;
				if (!token.isEmpty()) {
					String tok = token.toString();
					token.setLength(0);
					annotation = tok.startsWith("@");
					if (!annotation && !tokensToIgnore.contains(tok))
						tokens.add(tok);
				}

				// An annotation's argument list is marked at its '(' and cut from tokens when the
				// parentheses close, so "@Foo(a = 1) int x" leaves only int and x.
				if (ch == '(' && annotation && paren == 0)
					annotationStart = tokens.size();
				tokens.add(Character.toString(ch));
				// The depth count keeps ';', '{' and '}' inside parentheses from ending a
				// declaration, since that branch needs depth zero.
				if (ch == '(')
					paren++;
				else if (ch == ')')
					paren--;
				if (paren == 0 && annotationStart >= 0) {
					tokens.subList(annotationStart, tokens.size()).clear();
					annotationStart = -1;
				}
			} else {
				token.appendCodePoint(ch);
				// String and char literals are copied whole, keeping backslash escapes, so braces
				// or semicolons inside them are not read as structure.
				if (ch == '"' || ch == '\'') {
					while (reader.hasMore()) {
						int c = reader.read();
						token.appendCodePoint(c);
						if (c == '\\' && reader.hasMore())
							token.appendCodePoint(reader.read());
						else if (c == ch)
							break;
					}
				}
			}
		}
	}
}
