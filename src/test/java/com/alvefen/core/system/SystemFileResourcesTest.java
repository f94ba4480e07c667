/*
 * Checks SystemFileResources on three tasks: finding a path across configured directories and the
 * class path, reading all matches to merge configuration, and running external processes. The
 * first test builds its own SaSystem over temporary directories, so the shared system stays
 * untouched. The second test uses the shared system and needs echo and sh on the host.
 */
package com.alvefen.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.NamedPropertyMap;
import com.alvefen.core.property.PropertyMap;
import com.alvefen.core.text.ssd.SsdReader;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemFileResourcesTest {

	@Test
	void findsInTheConfiguredDirectoriesThenOnTheClassPath(@TempDir Path tmp) throws Exception {
		// Both trees use the package path, so the resource names below also match files on the
		// class path.
		Path first = Files.createDirectories(tmp.resolve("first/com/alvefen/core/system"));
		Path second = Files.createDirectories(tmp.resolve("second/com/alvefen/core/system"));
		Files.writeString(first.resolve("both.txt"), "first");
		Files.writeString(second.resolve("both.txt"), "second");
		Files.writeString(first.resolve("db.properties"), "url: \"jdbc:first\"\nproperties:\n    user: \"one\"\n");
		Files.writeString(second.resolve("db.properties"), "url: \"jdbc:second\"\nautoCommit: true\n");

		// A system configured with two directories, as an SaSystem subclass does it.
		SaSystem system = new SaSystem(new MultiPartName("test", "system"), false) {};
		system.initializeFileResources(system.sysCtx,
				List.of(tmp.resolve("first").toFile(), tmp.resolve("missing").toFile(), tmp.resolve("second").toFile()));
		SystemFileResources resources = system.systemFileResources();
		ActorContext ctx = system.newActorContext(new MultiPartName("test", "resources"));

		// Both directories hold both.txt, and the first directory listed supplies it.
		assertEquals("first", read(resources.openResource(ctx, "com/alvefen/core/system/both.txt")));
		// found.txt is in neither directory, so lookup falls through to the class path.
		assertEquals("content of the class path\n", read(resources.openResource(ctx, "com/alvefen/core/system/found.txt")));
		assertNull(resources.tryOpenResource(ctx, "com/alvefen/core/system/absent.txt"));
		assertThrows(com.alvefen.core.lang.NoSuchElementException.class,
				() -> resources.openResource(ctx, "com/alvefen/core/system/absent.txt"));

		// Every match is read, the first directory last, so its values win (as Database reads its config).
		PropertyMap config = new NamedPropertyMap("TestConfig");
		// Trace: the file in second sets url to jdbc:second and autoCommit to true; the file in
		// first then overrides url and adds properties.user, and autoCommit survives because first
		// never sets it.
		for (ByteReaderSource src : resources.find(ctx, "com/alvefen/core/system/db.properties"))
			try (SsdReader reader = src.openSsdResource(ctx)) {
				config.readText(ctx, reader, Collections.emptyMap());
			}
		assertEquals("jdbc:first", config.getValue(ctx, TypedValueKey.valueOf("url", JavaTypes.string)));
		assertEquals(true, config.getValue(ctx, TypedValueKey.valueOf("autoCommit", JavaTypes.bool)));
		// keyValueList drops the properties. prefix, which leaves user as the key.
		assertEquals("user", config.keyValueList("properties.").get(0).getKey());
	}

	@Test
	void runsProcessesAndReadsTheirOutput() throws Exception {
		ActorContext ctx = SaSystem.system().newActorContext(new MultiPartName("test", "process"));
		SystemFileResources resources = SaSystem.system().systemFileResources();
		assertEquals("hello\n", resources.runProcess("echo", "hello").read(TextCodec.utf8));
		SaIoRuntimeException failed = assertThrows(SaIoRuntimeException.class,
				() -> resources.runProcess("sh", "-c", "echo broken; exit 3"));
		// A nonzero exit raises an exception whose message carries the exit code and the process
		// output, here rc=3 and broken.
		assertTrue(failed.getMessage(ctx).contains("rc=3, msg=broken"), failed.getMessage(ctx));
	}

	private static String read(ByteReader reader) {
		// try (reader) closes the reader passed in once it has been read fully, even if decoding
		// fails.
		try (reader) {
			return reader.readArrayFully().read(TextCodec.utf8);
		}
	}
}
