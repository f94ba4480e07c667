/*
 * Checks that a Logger's entries reach a plain-text file writer and a JSON file writer attached to
 * the shared LogSystem. It also checks that small writers rotate to new files without losing
 * lines, pruning down to the newest files. Each test attaches its writers, logs, then detaches and
 * closes them in a finally block, and reads the files afterwards. The read helper insists on
 * exactly one file per prefix.
 */
package com.alvefen.core.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.impl.LogSystem;
import com.alvefen.core.log.sacore.writer.FileAsyncLogWriter;
import com.alvefen.core.log.sacore.writer.JsonFileAsyncLogWriter;
import com.alvefen.core.log.sacore.writer.LogWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

	@Test
	void loggerWritesTextAndJsonFiles(@TempDir Path dir) throws Exception {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "LoggingTest"));
		LogSystem logSystem = LogSystem.subsystemKey.get(ctx);
		// A size of 1 << 20 keeps everything in one file for this test, and the filter accepts
		// every entry.
		LogWriter text = new FileAsyncLogWriter(ctx, dir.toFile(), "text", 1 << 20, e -> true);
		LogWriter json = new JsonFileAsyncLogWriter(ctx, dir.toFile(), "json", 1 << 20, e -> true);
		logSystem.addLogWriters(List.of(text, json));
		Logger logger = Logger.valueOf(LoggingTest.class);
		try {
			// Six of these nine entries are expected to reach the files; CONFIG and DEBUG are
			// among those left out.
			for (Level level : List.of(Level.SEVERE, Level.WARNING, Level.METRIC, Level.EXCEPTION,
					Level.INFO, Level.LOG, Level.CONFIG, Level.DETAIL, Level.DEBUG))
				logger.log(ctx, level, "At $[#1] with $[#2]", level.toString(), 42);
		} finally {
			// Writers are detached in a finally block so that a failing log call still leaves the
			// shared LogSystem without them.
			logSystem.removeLogWriters(w -> w == text || w == json);
			text.close();
			json.close();
		}
		// After its close a writer drops what it is given.
		text.write(ctx, com.alvefen.core.text.ssd.FormatString.valueOf("late"),
				new com.alvefen.core.log.impl.LogEntry(MultiPartName.fromClass(LoggingTest.class), Level.SEVERE, "late"));

		String log = read(dir, "text");
		assertTrue(log.contains("SEVERE LoggingTest: At SEVERE with 42"), log);
		assertTrue(log.contains("METRIC LoggingTest: At METRIC with 42"), log);
		assertTrue(log.contains("LOG LoggingTest: At LOG with 42"), log);
		assertFalse(log.contains("At CONFIG") || log.contains("At DEBUG") || log.contains("late"), log);

		String jsonLog = read(dir, "json");
		// The JSON form keeps the unfilled template and stores each positional argument as its own
		// field.
		assertTrue(jsonLog.contains("\"msg\": \"At $[#1] with $[#2]\"") && jsonLog.contains("\"#1\": \"SEVERE\""), jsonLog);
		assertEquals(6, jsonLog.lines().filter(l -> l.contains("\"msg\"")).count(), jsonLog);
		// one object per line: the system line and the 6 entries
		assertEquals(7, jsonLog.lines().filter(l -> l.startsWith("{") && l.endsWith("}")).count(), jsonLog);
		// Counting all lines proves there is nothing beyond the system line and the six entries.
		assertEquals(7, jsonLog.lines().count(), jsonLog);
	}

	@Test
	void rotationsWithinOneSecondKeepEveryLineAndTheNewestFiles(@TempDir Path dir) throws Exception {
		// With size 1, every entry is followed by a new file. All four lines must survive, even
		// though the rotations happen within one second.
		assertEquals(List.of(1, 2, 3, 4), burst(dir, "burst", 4));
		// 8 files are made, and the 5 newest stay
		assertEquals(List.of(4, 5, 6, 7), burst(dir, "prune", 7));
		// Filtering by prefix leaves out the files of the first burst, which share the directory.
		assertEquals(5, dir.toFile().list((d, n) -> n.startsWith("prune-")).length);
	}

	/** Logs lines 1 to count through a text writer of size 1, so each entry is followed by a new file. */
	private static List<Integer> burst(Path dir, String prefix, int count) throws Exception {
		// Each burst gets its own context and its own writer, so the two bursts do not share
		// files.
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "LoggingTest"));
		LogSystem logSystem = LogSystem.subsystemKey.get(ctx);
		LogWriter text = new FileAsyncLogWriter(ctx, dir.toFile(), prefix, 1, e -> true);
		logSystem.addLogWriters(List.of(text));
		try {
			for (int i = 1; i <= count; i++)
				Logger.valueOf(LoggingTest.class).log(ctx, Level.SEVERE, "Line $[#1];", i);
		} finally {
			logSystem.removeLogWriters(w -> w == text);
			text.close();
		}
		List<Integer> found = new java.util.ArrayList<>();
		for (File f : dir.toFile().listFiles((d, n) -> n.startsWith(prefix + "-")))
			for (String l : Files.readAllLines(f.toPath()))
				if (l.contains("Line "))
					found.add(Integer.valueOf(l.substring(l.indexOf("Line ") + 5, l.indexOf(';'))));
		// Files are listed in no fixed order, so the numbers are sorted before comparing.
		java.util.Collections.sort(found);
		return found;
	}

	/**
	 * Reads the single .log file for a prefix and fails if there are none or more than one.
	 */
	private static String read(Path dir, String prefix) throws Exception {
		File[] files = dir.toFile().listFiles((d, n) -> n.startsWith(prefix + "-") && n.endsWith(".log"));
		assertEquals(1, files.length);
		return Files.readString(files[0].toPath());
	}
}
