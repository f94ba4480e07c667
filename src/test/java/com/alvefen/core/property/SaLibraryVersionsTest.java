/*
 * Runs SaLibraryVersions as its own JVM process, with the library's class directory placed at the
 * end of the class path. It then checks that the process exits with 0 and prints one Versions[...]
 * line naming the alvefen version.
 */
package com.alvefen.core.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SaLibraryVersionsTest {

	@Test
	void printsTheVersionsOfTheLastManifestOnTheClassPath() throws Exception {
		// The library's classes go last, as in the README command.
		String classes = Path.of(SaLibraryVersions.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(e -> !Path.of(e).toAbsolutePath().toString().equals(classes))
				.collect(Collectors.joining(File.pathSeparator)) + File.pathSeparator + classes;
		// Uses the running JVM's own java binary, so the child process runs on the same runtime
		// with only the class path changed.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath, SaLibraryVersions.class.getName()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), out);
		// The version needs at least major.minor digits and may carry more characters, but no '$'
		// or ']'.
		assertTrue(out.trim().matches("Versions\\[alvefen=\\d+\\.\\d+[^$\\]]*\\]"), out);
	}
}
