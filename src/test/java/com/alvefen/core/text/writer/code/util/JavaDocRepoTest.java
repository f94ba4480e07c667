/*
 * Checks that JavaDocRepo collects javadoc text keyed by qualified names. One test starts a child
 * JVM that runs this class's main, which loads the docs for IdCatalog from the source tree and
 * prints them on a line marked @@; the test then compares that line. It is skipped unless the
 * classes come from build/classes/java/main with src/main/java under the project root. The other
 * tests feed source text straight to a JavaDocReader and then read the repo's map or
 * tryGetJavaDoc.
 */
package com.alvefen.core.text.writer.code.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.alvefen.core.data.codepoint.CpReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.IdCatalog;
import com.alvefen.core.system.SaSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JavaDocRepoTest {

	/**
	 * Runs in a child JVM whose first class path entry is the main classes directory, as when the
	 * tools start from build/classes/java/main.
	 */
	public static void main(String[] args) throws Exception {
		var ctx = SaSystem.system().newCliCtx("JavaDocRepoTest");
		var repo = new JavaDocRepo(ctx, MultiPartName.fromClass(IdCatalog.class), true);
		// The marker, the repo's toString and the looked-up doc are printed on one line, with
		// newlines turned into spaces. The parent can then pick this line out of anything else the
		// child prints.
		System.out.println("@@" + repo + "|" + repo.tryGetJavaDoc("").strip().replace('\n', ' '));
		System.exit(0);
	}

	@Test
	void javadocIsReadFromTheSourceTree() throws Exception {
		File classes = new File(JavaDocRepo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// Going four parents up from build/classes/java/main reaches the project root, which
		// should hold src/main/java.
		File repoDir = classes.getParentFile().getParentFile().getParentFile().getParentFile();
		// Outside that layout the test is skipped, not failed.
		assumeTrue(classes.getPath().endsWith("build/classes/java/main") && new File(repoDir, "src/main/java").isDirectory());

		// The main classes directory goes first on the child's class path, ahead of the inherited
		// path. Stderr is merged into stdout so that error text also reaches the fallback message.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classes + File.pathSeparator + System.getProperty("java.class.path"), JavaDocRepoTest.class.getName())
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// If no @@ line appears, the whole child output becomes the compared value, so a failure
		// shows everything the child printed.
		assertEquals("@@JavaDoc[com.alvefen.core.lang.id.IdCatalog, fromSource]|Naming each type field here initializes"
				+ " that id class. Each IdType constructor then registers its key with the default type system.",
				out.lines().filter(line -> line.startsWith("@@")).findFirst().orElse(out));
	}

	@Test
	void enumConstantsAndNestedClassesKeepTheirOwnDocs() {
		var repo = new JavaDocRepo(MultiPartName.valueOf("demo.Widget"));
		// The source has a public enum ending in a semicolon, a package-private enum without one,
		// a documented field and a nested static class.
		new JavaDocReader(CpReader.valueOf("""
				package demo;
				/** Widget doc. */
				public class Widget {
				    /** Color doc. */
				    public enum Color {
				        /** Red doc. */
				        RED,
				        /** Green doc. */
				        GREEN;
				    }
				    /** Shade doc. */
				    enum Shade {
				        /** Dark doc. */
				        DARK,
				        /** Light doc. */
				        LIGHT
				    }
				    /** Size doc. */
				    int size;
				    /** Inner doc. */
				    public static class Inner {
				    }
				}
				"""), repo).read(MultiPartName.emptyName, "file");
		var docs = new TreeMap<String, String>();
		// Names become strings and doc text is stripped of surrounding whitespace, so the
		// comparison ignores layout.
		repo.map.forEach((name, doc) -> docs.put(name.toString(), doc.strip()));
		// The size field's doc is not in the expected map, while each enum constant and each
		// nested type keeps its own entry under its enclosing name.
		assertEquals(Map.of("demo.Widget", "Widget doc.", "demo.Widget.Color", "Color doc.", "demo.Widget.Color.RED", "Red doc.",
				"demo.Widget.Color.GREEN", "Green doc.", "demo.Widget.Inner", "Inner doc.",
				"demo.Widget.Shade", "Shade doc.", "demo.Widget.Shade.DARK", "Dark doc.", "demo.Widget.Shade.LIGHT", "Light doc."), docs);
	}

	@Test
	void abstractClassKeepsItsDoc() {
		var repo = new JavaDocRepo(MultiPartName.valueOf("demo.Shape"));
		new JavaDocReader(CpReader.valueOf("""
				package demo;
				/** Shape doc. */
				public abstract class Shape {
				}
				"""), repo).read(MultiPartName.emptyName, "file");
		// String.valueOf turns a null result into the text "null", so a missing doc fails the
		// comparison instead of throwing.
		assertEquals("Shape doc.", String.valueOf(repo.tryGetJavaDoc(MultiPartName.valueOf("demo.Shape"))).strip());
	}
}
