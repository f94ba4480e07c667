/*
 * Holds the doc comments of one class, keyed by qualified names of the class and its members. The
 * constructor fills the map from a .jdoc resource or by parsing the class's source file with
 * JavaDocReader, and records which source was used. save writes a map parsed from source to the
 * same relative .jdoc path the constructor looks up, as a flat run of variable-length UTF-8
 * strings alternating key and value.
 */
package com.alvefen.core.text.writer.code.util;

import com.alvefen.core.data.codepoint.array.Utf8CpReader;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.stream.InputStreamByteReader;
import com.alvefen.core.data.int8.stream.OutputStreamByteWriter;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.DevEnvironment;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeGenJavaDoc;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JavaDocRepo
		implements TextPrintable {
	/**
	 * Filled directly by JavaDocReader; being a TreeMap, it keeps keys sorted, so saved files list
	 * entries in key order.
	 */
	final @NonNull Map<MultiPartName, @NonNull String> map = new TreeMap<>();
	private final @NonNull Source readType;
	private final @NonNull MultiPartName className;

	/**
	 * Creates an empty repository marked as not found.
	 */
	public JavaDocRepo(@NonNull MultiPartName className) {
		this.className = className;
		this.readType = Source.notFound;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "JavaDoc[" + className + ", " + readType + "]";
	}

	public JavaDocRepo(@NonNull ActorContext ctx, @NonNull MultiPartName className, boolean force) throws IOException {
		this.className = className;
		var devEnv = DevEnvironment.key.get(ctx);
		// Unless forced, a .jdoc resource is preferred; force skips it so the source is parsed
		// when present.
		if (!force)
			try (var in = ctx.system().systemFileResources()
					.tryOpenResource(ctx, className.toString("/") + ".jdoc")) {
				// No resource was found, so control falls through to the source search.
				if (in == null)
					;
				else {
					while (in.hasMore()) {
						String key = in.read(TextCodec.varLenUtf8);
						String value = in.read(TextCodec.varLenUtf8);
						map.put(MultiPartName.fromFullyQualifiedString(key), value);
					}
					this.readType = Source.fromDoc;
					return;
				}
			}

		// The java source directory is tried before generated; the first existing file wins.
		for (String dir : new String[] { "java", "generated" }) {
			var srcDir = devEnv.tryGetSrcDir("main", dir);
			if (srcDir != null) {
				var sourceFile = new File(srcDir, className.toString("/") + ".java");
				if (sourceFile.exists()) {
					try (var r = new JavaDocReader(new Utf8CpReader(new InputStreamByteReader(sourceFile)), this)) {
						// Parsing starts from the empty name; the file's package statement
						// supplies the qualifier.
						r.read(MultiPartName.emptyName, "file");
					}
					this.readType = Source.fromSource;
					return;
				}
			}
		}

		// Without a source file the .jdoc resource is tried again, which also covers the forced
		// case.
		try (var in = ctx.system().systemFileResources().openResource(ctx, className.toString("/") + ".jdoc")) {
			if (in != null) {
				while (in.hasMore()) {
					String key = in.read(TextCodec.varLenUtf8);
					String value = in.read(TextCodec.varLenUtf8);
					map.put(MultiPartName.fromFullyQualifiedString(key), value);
				}
				this.readType = Source.fromDoc;
				return;
			}
		}
		this.readType = Source.notFound;
	}

	/**
	 * An empty or "." name looks up the class itself; otherwise the short name is appended, so RED
	 * under class p.Color gives the key p.Color.RED.
	 */
	public @Nullable String tryGetJavaDoc(@NonNull String shortName) {
		if (shortName.isEmpty() || shortName.equals("."))
			return map.get(className);
		return map.get(className.append(shortName));
	}

	public @Nullable String tryGetJavaDoc(@NonNull MultiPartName name) {
		return map.get(name);
	}

	public void writeJavaDoc(@NonNull String shortName, @NonNull CodeGenJavaDoc<?> writer) {
		String text = tryGetJavaDoc(shortName);
		// Nothing is written when no doc exists for the name.
		if (text != null)
			for (var line : text.split("\n"))
				writer.println(line);
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter w, @NonNull Level level) {
		w.println(toString());
		for (var doc : map.entrySet()) {
			w.println(doc.getKey().toString());
			w.startFormat(Indent.format);
			for (var line : doc.getValue().split("\n"))
				w.println(line);
			w.endFormat();
		}
	}

	private enum Source {
		fromDoc, fromSource, notFound
	}

	public void save(@NonNull ActorContext ctx) throws FileNotFoundException {
		// Only a map parsed from source is written; one loaded from a .jdoc or not found is left
		// unsaved.
		if (readType == Source.fromSource) {
			var devEnv = DevEnvironment.key.get(ctx);
			var resourceDir = devEnv.tryGetSrcDir("main", "resources");
			if (resourceDir != null && resourceDir.exists()) {
				var sourceFile = new File(resourceDir, className.toString("/") + ".jdoc");
				// Parent directories are created first so the output file can be opened.
				CommonUtil.assertNotNull(sourceFile.getParentFile()).mkdirs();
				try (var out = new OutputStreamByteWriter(sourceFile)) {
					for (Map.Entry<MultiPartName, @NonNull String> entry : map.entrySet()) {
						out.write(TextCodec.varLenUtf8, entry.getKey().toString());
						out.write(TextCodec.varLenUtf8, entry.getValue().toString());
					}
				}
			}
		}
	}
}
