package com.alvefen.core.text.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.format.Bookends;
import com.alvefen.core.text.writer.format.Header;
import com.alvefen.core.text.writer.format.HexDumpWriter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;
import com.alvefen.core.text.writer.impl.JavaWriterTextPrinter;
import com.alvefen.core.text.writer.impl.NullTextPrinter;
import com.alvefen.core.text.writer.impl.OutputStreamTextPrinter;
import com.alvefen.core.text.writer.impl.PrintStreamTextPrinter;
import com.alvefen.core.text.writer.style.ConsoleStyle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TextPrinterTest {

	@Test
	void stringPrinterAppliesFormatsStylesAndFormatStrings() {
		ActorContext ctx = SaSystem.system().newCliCtx("TextPrinterTest");
		String text = TextPrinter.forString(ctx)
				.println(new Header("Top"))
				.startFormat(Indent.format)
				.println("in")
				.startFormat(new Bookends("[", "]"))
				.print("a").print("b").println()
				.endFormat()
				.endFormat()
				.printfln("x=$[#1] y=$[#2]", 1, "two")
				.printpln("Hi $[name]", PropertySource.valueOf(Map.of("name", "Ann")))
				.printKeyValueLine("Name", "Morgan")
				.startStyle(ConsoleStyle.FgColor.red).print("red").endStyle()
				.done().toString();
		String rule = "=".repeat(132);
		assertEquals("\n" + rule + "\nTop\n" + "-".repeat(132) + "\n\n    in\n    [ab]\nx=1 y=two\nHi Ann\nName=Morgan\nred\n", text);
		assertEquals("TextPrinterTest[v, k=3]",
				TextPrinter.forClass(TextPrinterTest.class).printValueLine("v").printKeyValueLine("k", 3).done().toString());
		assertEquals("<ab>", TextPrinter.forString("<", "/", ">").print("a").print("b").done().toString());
	}

	@Test
	void hexDumpPrintsOffsetsBytesAndText() {
		var out = TextPrinter.forString();
		try (var hex = out.open(HexDumpWriter.factory)) {
			hex.write(ByteArray.valueOf("Hello, hex dump world!\u0001".getBytes(StandardCharsets.US_ASCII)));
		}
		assertEquals("0000: 48 65 6c 6c 6f 2c 20 68 65 78 20 64 75 6d 70 20 : Hello, hex dump \n"
				+ "0010: 77 6f 72 6c 64 21 01                            : world!.\n", out.done().toString());
	}

	@Test
	void printersWriteToWritersStreamsAndNowhere() {
		ActorContext ctx = SaSystem.system().newCliCtx("TextPrinterTest");
		var writer = new StringWriter();
		new JavaWriterTextPrinter(ctx, writer).println("to writer").done();
		assertEquals("to writer\n", writer.toString());
		var bytes = new ByteArrayOutputStream();
		new OutputStreamTextPrinter(ctx, bytes).print("é ").printfln("$[#1]", 2).done();
		assertEquals("é 2\n", bytes.toString(StandardCharsets.UTF_8));
		var printed = new ByteArrayOutputStream();
		new PrintStreamTextPrinter(ctx, new PrintStream(printed, true, StandardCharsets.UTF_8)).print("to print").done();
		assertTrue(printed.toString(StandardCharsets.UTF_8).startsWith("to print"));
		assertEquals("", NullTextPrinter.singleton.println("gone").done());
	}

	@Test
	void consolePrinterIsPlainWhenPiped() throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ConsoleTextPrinter.class.getName())
				.redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out.contains("    >Yes, we are!<\n    >Next line<\n    Still indented\nNo longer indented.\n"
				+ "Hello morgan, how are you?\nColor red blue normal.\nNo newline"), out);
		assertFalse(out.contains("\u001b["), out);
	}
}
