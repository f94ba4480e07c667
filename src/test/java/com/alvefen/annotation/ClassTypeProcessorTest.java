/*
 * Compiles small generated classes in-process with javac, with ClassTypeProcessor registered as
 * the annotation processor, and checks the errors it reports and whether a class file is written.
 * compile writes the source, runs the compiler and returns the collected diagnostics. errors
 * reduces those diagnostics to "line: message" strings so they can be compared with a list.
 */
package com.alvefen.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassTypeProcessorTest {

	private static DiagnosticCollector<JavaFileObject> compile(Path dir, String name, String body) throws Exception {
		Path source = dir.resolve(name + ".java");
		Files.writeString(source, "import com.alvefen.annotation.ClassType;\npublic class " + name + " {\n" + body + "\n}\n");
		// The class path is the location ClassType was loaded from, so the generated source can
		// resolve the annotation wherever the build puts its classes.
		String classPath = Path.of(ClassType.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
			JavaCompiler.CompilationTask task = compiler.getTask(null, files, diagnostics,
					List.of("-cp", classPath, "-d", dir.toString()), null, files.getJavaFileObjects(source));
			// Setting the processor on the task makes javac run this instance instead of looking
			// for processors on the class path.
			task.setProcessors(List.of(new ClassTypeProcessor()));
			task.call();
		}
		return diagnostics;
	}

	private static List<String> errors(DiagnosticCollector<JavaFileObject> diagnostics) {
		return diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
				.map(d -> d.getLineNumber() + ": " + d.getMessage(Locale.ROOT)).toList();
	}

	@Test
	void reportsClassTypeFieldThatIsNotPublicStaticFinal(@TempDir Path dir) throws Exception {
		assertEquals(List.of(), errors(compile(dir, "Good", "\t@ClassType public static final String TYPE = \"good\";")));
		assertTrue(Files.exists(dir.resolve("Good.class")));

		assertEquals(List.of("4: Bad.type must be a public final static field"),
				errors(compile(dir, "Bad", "\t@ClassType public static final String TYPE = \"bad\";\n\t@ClassType public static String type;")));
		// The processor's error fails the whole compilation, so no class file appears even though
		// the first field is valid.
		assertFalse(Files.exists(dir.resolve("Bad.class")));
	}
}
