/*
 * Runs EntityGenerationTool twice in a child JVM against a temporary directory laid out like the
 * repository. The layout is built from symbolic links to the real compiled classes and to
 * src/main/java. The first run must write the expected wrapper and model sources under
 * src/main/generated, and one of them is compared with the checked-in JwtPayloadWrapper by public
 * method names. The second run must go through generation without writing anything, leaving that
 * file's modification time unchanged.
 */
package com.alvefen.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityGenerationToolTest {

	/**
	 * Runs the tool by its class name in a child JVM whose first class-path entry is
	 * <repo>/build/classes/java/main, so DevEnvironment finds <repo>/src/main.
	 */
	@Test
	void writesWrappersIntoSrcMainGeneratedAndSkipsUnchangedOnes(@TempDir Path repo) throws Exception {
		String cp = System.getProperty("java.class.path");
		// orElseThrow fails the test when no class-path entry ends in classes/java/main.
		String classes = Arrays.stream(cp.split(File.pathSeparator))
				.filter(e -> e.endsWith("classes/java/main")).findFirst().orElseThrow();
		Files.createDirectories(repo.resolve("build/classes/java"));
		Files.createSymbolicLink(repo.resolve("build/classes/java/main"), Path.of(classes).toAbsolutePath());
		Files.createDirectories(repo.resolve("src/main/generated"));
		// Path.of("src/main/java") is relative to the test JVM's working directory, so the test
		// must run from the project root.
		Files.createSymbolicLink(repo.resolve("src/main/java"), Path.of("src/main/java").toAbsolutePath());
		// The rest of the parent's class path follows the linked entry and supplies the tool's
		// dependencies.
		String toolCp = repo.resolve("build/classes/java/main") + File.pathSeparator + cp;

		String first = run(repo, toolCp);
		Path generated = repo.resolve("src/main/generated/com/alvefen");
		Path payload = generated.resolve("support/jwt/JwtPayloadWrapper.java");
		for (String f : List.of("support/jwt/JwtHeaderWrapper.java", "support/jwt/JsonWebKeyWrapper.java",
				"support/jwt/OpenIdProviderMetadataWrapper.java", "support/google/jwt/GoogleJwtPayloadWrapper.java",
				"support/db/jdbc/model/TableMeta.java", "support/db/jdbc/model/ColumnMeta.java",
				"support/db/jdbc/model/PrimaryKeyMeta.java", "support/db/jdbc/model/ForeignKeyMeta.java"))
			assertTrue(Files.exists(generated.resolve(f)), f + "\n" + first);
		// The two checks pin the digest field and the type constant for the issuer claim as exact
		// text, annotations included.
		String source = Files.readString(payload, StandardCharsets.UTF_8);
		assertTrue(source.contains("private static final @NonNull String entityTypeDigest = \""), source);
		assertTrue(source.contains("protected static final @NonNull Type<String> wtIssuer = JavaTypes.string;"), source);
		// the checked-in wrapper is earlier output: same public methods
		assertEquals(publicMethods(Class.forName("com.alvefen.support.jwt.JwtPayloadWrapper")), publicMethods(source));

		// Timestamp of the generated file taken after the first run, to compare after the second.
		long modified = Files.getLastModifiedTime(payload).toMillis();
		String second = run(repo, toolCp);
		// The second run still reports the entity as being generated, but prints no "Writing".
		assertTrue(second.contains("Generating sasupport.jwt.payload"), second);
		assertFalse(second.contains("Writing"), second);
		assertEquals(modified, Files.getLastModifiedTime(payload).toMillis());
	}

	/**
	 * A sorted set makes the comparison ignore order, and overloaded methods collapse into one
	 * name.
	 */
	private static Set<String> publicMethods(Class<?> c) {
		return Arrays.stream(c.getDeclaredMethods()).filter(m -> Modifier.isPublic(m.getModifiers()))
				.map(Method::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	private static Set<String> publicMethods(String source) {
		Set<String> names = new TreeSet<>();
		// Matches a newline, indentation, "public", any text up to a space, then a name followed
		// by '('. Excluding '=', ';' and '(' keeps initialisers and earlier calls from matching.
		// For example, "\n\tpublic @NonNull String getIssuer(" yields getIssuer.
		Matcher m = Pattern.compile("\\n\\s*public [^=;(]* (\\w+)\\(").matcher(source);
		while (m.find())
			names.add(m.group(1));
		// The constructor also fits the pattern, but getDeclaredMethods lists no constructors, so
		// its name is removed.
		names.remove("JwtPayloadWrapper");
		return names;
	}

	private static String run(Path repo, String cp) throws Exception {
		// Output goes to a file rather than a pipe, so the child cannot block on it. Each run
		// overwrites out.txt.
		File out = repo.resolve("out.txt").toFile();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, EntityGenerationTool.class.getName())
				.directory(repo.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String text = Files.readString(out.toPath(), StandardCharsets.UTF_8);
		assertEquals(0, p.exitValue(), text);
		return text;
	}
}
