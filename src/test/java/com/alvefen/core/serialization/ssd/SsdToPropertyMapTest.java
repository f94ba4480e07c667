/*
 * Runs the SsdToPropertyMap tool in a child JVM on a small SSD file. It checks that the tool
 * prints one flattened name: value line per entry, or a usage line with exit code 1 when no file
 * is given.
 */
package com.alvefen.core.serialization.ssd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SsdToPropertyMapTest {

	/** Starts the tool by its class name, as the README does, and returns exit code and stdout. */
	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), SsdToPropertyMap.class.getName()));
		cmd.addAll(List.of(args));
		// Merging stderr into stdout lets one string hold the output whichever stream the tool
		// writes to, and the exit code is put in front as code:.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor() + ":" + out;
	}

	@Test
	void printsFlattenedLinesOrUsage(@TempDir Path tmp) throws Exception {
		// The escaped \] inside the quoted fmt option stays a bracket, shown as fmt=] in the
		// expected output, and the format value prints in its FormatString form.
		Path file = Files.writeString(tmp.resolve("in.ssd"), "a:\n    b: 1\n    c: \"two\"\nd: 3\nn: null\nf: $[x (fmt='\\]')]\n");
		assertEquals("0:a.b: 1\na.c: two\nd: 3\nn: null\nf: FormatString[FormatStringVariablePart[x(fmt=])]]\n",
				run(file.toString()));
		assertEquals("1:Usage: SsdToPropertyMap filePath\n", run());
	}
}
