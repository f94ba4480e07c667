/*
 * Starts EchoTool, a CommandLineTool, by its class name in a child JVM, and checks how arguments,
 * logging, output and exit codes behave. EchoTool prints its parsed arguments to stdout, logs
 * through the logger, and throws when --fail is given. The run helper captures the exit code,
 * stdout and stderr as a three-element array.
 */
package com.alvefen.core.system.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.lang.Level;
import com.alvefen.core.type.JavaTypes;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineToolTest {

	/** Started by its class name in a child JVM, as the program is. */
	public static class EchoTool extends CommandLineTool {
		public EchoTool() {
		}

		@Override
		protected void handleRun() throws Exception {
			// This log line shows up in the captured stderr, as the checks on ok[2] expect.
			logger.log(ctx, Level.INFO, "Name is $[#1]", arg("name", "none"));
			stdout.printfln("name=$[#1] flag=$[#2] verbose=$[#3] count=$[#4]", arg("name", "none"),
					arg("flag", JavaTypes.bool, false), arg("verbose", "false"), arg("count", JavaTypes.int32, 0));
			// The throw comes after printing, so a failing run still has its stdout line.
			if (args.hasArg("fail"))
				throw new IllegalStateException("asked to fail");
		}
	}

	@Test
	void toolRunsWithArgumentsAndExitsWithItsCode(@TempDir Path dir) throws Exception {
		// typed arguments convert their text, and a bare flag reads as text, in a fresh JVM
		String[] ok = run(dir, "name=alpha", "flag=true", "--verbose", "count=3");
		assertEquals("0", ok[0], ok[1]);
		assertTrue(ok[1].contains("name=alpha flag=true verbose=true count=3"), ok[1]);
		assertTrue(ok[2].contains("INFO EchoTool: Name is alpha"), ok[2]);

		String[] failed = run(dir, "name=beta", "--fail");
		// An exception from handleRun ends the JVM with exit code 1 and an EXCEPTION log line that
		// names it.
		assertEquals("1", failed[0]);
		assertTrue(failed[1].contains("name=beta flag=false"), failed[1]);
		assertTrue(failed[2].contains("EXCEPTION EchoTool: Run failed with java.lang.IllegalStateException: asked to fail"), failed[2]);
	}

	private static String[] run(Path dir, String... args) throws Exception {
		File out = dir.resolve("out.txt").toFile();
		File err = dir.resolve("err.txt").toFile();
		List<String> command = new java.util.ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), EchoTool.class.getName()));
		command.addAll(List.of(args));
		// Each run writes the same two files, and redirecting to a file truncates it, so output
		// from the earlier run does not linger.
		Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// The timeout is asserted before exitValue, which would throw if the process were still
		// running.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		return new String[] { String.valueOf(p.exitValue()),
				Files.readString(out.toPath(), StandardCharsets.UTF_8),
				Files.readString(err.toPath(), StandardCharsets.UTF_8) };
	}
}
