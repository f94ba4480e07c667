/*
 * Infers, from the JVM class path, the root of a source checkout and an IDE layout mode, and
 * exposes the result as a system property. The constructor takes the first class-path entry and
 * strips a known build-output suffix to reach the repository directory. It sets saMode from that
 * suffix, unless the samode property already gave a value. tryGetSrcDir and getFile then build
 * paths under src/<main>/<language> of that directory. Instances come from key's supplier;
 * tryGetValue returns the instance only for the empty value key.
 */
package com.alvefen.core.property;

import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class DevEnvironment
		implements
			PropertySource,
			Typed<DevEnvironment>,
			TextPrintable {
	public static final @NonNull JavaType<DevEnvironment> type
			= JavaType.forClass(DevEnvironment.class);

	private @Nullable File repoDir;
	/**
	 * Read in the field initializer, before the constructor body runs, so an explicit samode
	 * property wins over the mode detected from the suffix.
	 */
	private @Nullable String saMode = System.getProperty("samode");
	private @Nullable String repoName;

	/**
	 * Each time the supplier runs, it builds a fresh instance, which inspects the class path
	 * again.
	 */
	public static final @NonNull SystemPropertyKey<DevEnvironment> key = SystemPropertyKey
			.valueOf(
					new MultiPartName("sacore","property",
							"DevEnvironment"),
					type,
					(c,v)->(new DevEnvironment())
			);

	/**
	 * Written with forward slashes and converted on Windows; the first suffix that matches wins.
	 */
	private static final @NonNull List<@NonNull KeyValuePair<@NonNull String,@NonNull String>> pathSuffix = Arrays.asList(
			KeyValuePair.of("/build/classes/java/main","intellij"),
			KeyValuePair.of("/bin/main","eclipse"),
			KeyValuePair.of("/bin/test","eclipse")
	);

	private DevEnvironment() {
		@Nullable String rawCp = System.getProperty("java.class.path");
		if (rawCp != null && !rawCp.isBlank()) {
			boolean isWin = System.getProperty("os.name").toLowerCase().startsWith("win");
			@NonNull String pathSep = isWin ? ";" : ":";
			@NonNull String cp = rawCp;
			int sep = cp
				.indexOf(pathSep);
			// Only the first entry counts: "/w/repo/bin/main:/lib/x.jar" becomes
			// "/w/repo/bin/main".
			if (sep >= 0) {
				cp = cp.substring(0,sep);
			}
			if (!cp.isEmpty()) {
				// A relative entry (java -cp build/classes/java/main) is resolved first.
				cp = new File(cp).getAbsolutePath();
				for (@NonNull KeyValuePair<@NonNull String,@NonNull String> entry: pathSuffix) {
					@NonNull String suffix = entry.getKey();
					if (isWin) {
						suffix = suffix.replaceAll("/","\\\\");
					}
					// "/w/repo/build/classes/java/main" becomes "/w/repo", with mode "intellij"
					// unless samode was set.
					if (cp.endsWith(suffix)) {
						cp = cp.substring(0,cp.length() - suffix.length());
						if (saMode == null) {
							saMode = entry.getValue();
						}
						break;
					}
				}
			}
			// If no suffix matched, the entry itself is tried; a jar or a missing path fails
			// isDirectory, so repoDir stays null.
			@NonNull File repoDir = new File(cp);
			if (repoDir.isDirectory()) {
				this.repoDir = repoDir;
				repoName = repoDir.getName();
			}
		}
	}

	/**
	 * Returns null when the repository is unknown or has no such source directory.
	 */
	public @Nullable File tryGetSrcDir(
			 @NonNull String main,
			 @NonNull String language) {
		if (repoDir != null) {
			@NonNull File srcDir = new File(repoDir,"/src/"+main+"/"+language);
			if (srcDir.exists()) {
				return srcDir;
			}
		}
		return null;
	}

	public @NonNull File getFile(
			 @NonNull String main,
			 @NonNull String language,
			 @NonNull MultiPartName path,
			 @NonNull String file) {
		if (repoDir != null) {
			@NonNull File srcDir = new File(repoDir, "/src/" + main + "/" + language);
			if (srcDir.exists()) {
				// Dots in path's string form become directory levels; the returned file itself is
				// not checked for existence.
				return new File(srcDir, path.toString().replaceAll("\\.","/")+"/"+file);
			}
		}
		// Unlike tryGetSrcDir, a missing repository or source directory is an error here.
		throw new NoSuchElementException(toString(),"src/" + main + "/" + language);
	}


	@Override
	public @NonNull Type<? extends DevEnvironment> type() {
		return type;
	}

	@Override
	public <@Nullable T> @Nullable T tryGetValue(
			 @NonNull ActorContext ctx,
			 @NonNull TypedValueKey<@NonNull String,T> key) {
		@Nullable Object rawValue;
		switch (key.valueKey()) {
			// Only the empty value key resolves, to this instance; every other key gives null.
			case "" -> rawValue = this;
			default -> rawValue = null;
		}
		return rawValue == null ? null : key.asType(ctx,rawValue);
	}

	@Override
	public void print(
			 @NonNull ActorContext ctx,
			 @NonNull TextPrinter writer,
			Level level) {
		// Prints the class line, then the three detected values indented beneath it.
		writer.println(toString());
		writer
			.startFormat(Indent.format)
			.printKeyValueLine("saMode",saMode)
			.printKeyValueLine("repoName",repoName)
			.printKeyValueLine("repoDir",repoDir)
			.endFormat();
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		// Built from the class alone, so it shows none of the detected values.
		return TextPrinter.forClass(getClass()).done().toString();
	}
}
