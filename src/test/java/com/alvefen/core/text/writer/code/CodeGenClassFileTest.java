/*
 * Builds class models with CodeGenClassFile, adding javadoc, an interface, an annotated field and
 * a method, and checks the exact Java text generateCode prints. A second test writes generated
 * source into a temporary directory, compiles it with the system Java compiler and calls the
 * method through a class loader, so string escaping is checked by real compilation. Every builder
 * piece, including the file, is finished with done() before code is generated.
 */
package com.alvefen.core.text.writer.code;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeGenClassFileTest {

	@Test
	void classFileIsWrittenAsJavaWithImportsJavadocFieldsAndMethods() {
		ActorContext ctx = SaSystem.system().newCliCtx("CodeGenClassFileTest");
		var file = new CodeGenClassFile(ctx, MultiPartName.valueOf("com.example.Greeter"), Modifier.PUBLIC);
		file.javaDoc().println("Says hello.").done();
		file.addImplements(Serializable.class);
		// The field type comes from the raw List class, so the output declares a plain List with
		// no type arguments, and List is imported next to Serializable.
		file.addField(Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL, CodeGenType.valueOf(List.class), "names")
				.setInitializer("List.of()").addAnnotation(CodeGenAnnotation.deprecated).done();
		var greet = file.addMethod(Modifier.PUBLIC, String.class, "greet");
		greet.addParameter(0, CodeGenType.valueOf(String.class), "name").addAnnotation(CodeGenAnnotation.deprecated).done();
		greet.javaDoc().println("Greets by name.").done();
		// printQuotedString escapes the embedded quote, so the text block expects a backslash
		// before it in the generated literal.
		greet.code().print("return ").printQuotedString("Hello, \"").println(" + name;").done();
		greet.done();
		file.done();

		var out = TextPrinter.forString(ctx);
		file.generateCode(ctx, out);
		// The \s line keeps the four-space blank line between the field and the method javadoc. A
		// text block would otherwise strip that trailing whitespace.
		assertEquals("""
				package com.example;

				import java.io.Serializable;
				import java.util.List;

				/**
				 * Says hello.
				 */
				public class Greeter implements Serializable {
				    @Deprecated private static final List names = List.of();
				   \s
				    /**
				     * Greets by name.
				     */
				    public String greet(@Deprecated String name) {
				        return "Hello, \\"" + name;
				    }
				}
				""", out.done().toString());
	}

	@Test
	void backslashStringAndArrayParameterCompile(@TempDir Path dir) throws Exception {
		ActorContext ctx = SaSystem.system().newCliCtx("CodeGenClassFileTest");
		var file = new CodeGenClassFile(ctx, MultiPartName.valueOf("demo.Paths"), Modifier.PUBLIC);
		var path = file.addMethod(Modifier.PUBLIC | Modifier.STATIC, String.class, "path");
		path.addParameter(0, CodeGenType.valueOf(String[].class), "args");
		// The literal holds backslashes before t and n. The generated source must double them for
		// the compiled method to return the same text, not a tab and a newline.
		path.code().print("return ").printQuotedString("C:\\temp\\new").println(";").done();
		path.done();
		file.done();
		var out = TextPrinter.forString(ctx);
		file.generateCode(ctx, out);

		// The source sits in a demo subdirectory that matches its package. The compiler writes the
		// class file beside it, where a URLClassLoader rooted at dir looks for demo.Paths.
		Path source = Files.createDirectories(dir.resolve("demo")).resolve("Paths.java");
		Files.writeString(source, out.done().toString());
		// JavaCompiler.run returns 0 on success, and the null streams fall back to standard input,
		// output and error.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		try (var loader = new URLClassLoader(new URL[] { dir.toUri().toURL() })) {
			// The static method is invoked with a null receiver. The empty String[] is cast to
			// Object so invoke takes it as the single argument instead of as the varargs array.
			assertEquals("C:\\temp\\new", loader.loadClass("demo.Paths").getMethod("path", String[].class)
					.invoke(null, (Object) new String[0]));
		}
	}
}
