/*
 * Writes each log entry as one JSON object per line into size-limited files. It uses
 * FileAsyncLogWriter.newLogFile for file naming and the five-file limit. Every file starts with a
 * JSON line that describes the system, written at construction and after each rotation. Each
 * entry's details become the key/value pairs of its object, and oneLine flattens the writer's
 * multi-line output onto one line. As in the text writer, file and writer are swapped together on
 * rotation, and handleClose deletes the file if it is empty.
 */
package com.alvefen.core.log.sacore.writer;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.detail.Detail;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.json.JsonWriter;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.impl.PrintStreamTextPrinter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;

public class JsonFileAsyncLogWriter
		extends
			AsyncLogWriter {

	private final @NonNull File logDir;
	/**
	 * Byte limit compared with file.length() after each entry line.
	 */
	private int maxFizeSize;
	private final @NonNull String fileNamePrefix;

	private transient @NonNull File file;
	private transient @NonNull PrintStreamTextPrinter writer;
	private @NonNull FormatString baseFormatString = FormatString
			.valueOf("$[level] @white $[key.shortName]: @normal");

	public JsonFileAsyncLogWriter(
			 @NonNull ActorContext ctx,
			 @NonNull File logDir,
			 @NonNull String fileNamePrefix,
			int maxFileSize,
			 @NonNull Predicate<@NonNull LogEntry> loggable)
			throws FileNotFoundException {
		super(ctx,loggable,1,100,1024*16,Duration.ofSeconds(1));
		this.logDir = logDir;
		this.fileNamePrefix = fileNamePrefix;
		this.maxFizeSize = maxFileSize;
		file = FileAsyncLogWriter.newLogFile(logDir, this.fileNamePrefix,5);
		writer = new PrintStreamTextPrinter(ctx, new PrintStream(file));
		// Written before start(), so it is always the first line of the first file.
		printSystemLine();
		start();
	}

	@Override
	protected void handleMessages(
			 @NonNull Iterable<@NonNull LogEntry> toProcess,
			int count)
			throws Exception {
		try {
			for (@NonNull LogEntry oldEntry : toProcess) {
				@NonNull LogEntry entry = oldEntry.toStableForm();
				@NonNull TextPrinter stringPrinter = TextPrinter.forString();
				// try-with-resources closes the JSON object, which writes its closing brace,
				// before the string is read below.
				try (TextValueWriter json = stringPrinter.open(JsonWriter.jsonObject())) {
					// Every detail of the entry becomes one key in the object, in the entry's
					// iteration order.
					for (Detail<Object> detail: entry) {
						json.writeKeyValue(ctx, detail.key(), detail.value());
					}
				}
				writer.println(oneLine(stringPrinter));
				// Checked after each line, so a file ends at most one line over the limit.
				if (file.length() > maxFizeSize) {
					@NonNull File newFile = FileAsyncLogWriter.newLogFile(logDir, fileNamePrefix, 5);
					@NonNull PrintStreamTextPrinter newWriter = new PrintStreamTextPrinter(ctx, new PrintStream(newFile));
					@NonNull PrintStreamTextPrinter oldWriter = writer;
					writer = newWriter;
					file = newFile;
					// The old printer is closed only after the new one is in place.
					oldWriter.close();
					// The rotated file starts with the same system line as the first file.
					printSystemLine();
				}
			}
		} catch (Exception e) {
			// sink
			Logger.valueOf(getClass()).log(ctx,Level.INFO,"Log write failure $[exception]",e);
		}
	}

	/**
	 * Each file starts with a line that describes the system.
	 */
	private void printSystemLine() {
		@NonNull TextPrinter header = TextPrinter.forString();
		try (TextValueWriter json = header.open(JsonWriter.jsonObject())) {
			// The system description goes in as one string value under the key "System".
			json.writeKeyValue(ctx,"System",ctx.system().toString(Level.INFO));
		}
		writer.println(oneLine(header));
	}

	/**
	 * JsonWriter puts each key on a line of its own; its values never hold a raw line break (it
	 * escapes them), so dropping the line breaks and the indents leaves one object on one line.
	 */
	private static @NonNull String oneLine(@NonNull TextPrinter printer) {
		return printer.done().toString().replaceAll("\\R\\s*", "");
	}

	@Override
	protected void handleOpen() throws Exception {
		// we already opened on construction.
	}

	@Override
	protected void handleClose() throws Exception {
		writer.close();
		if (file.length() == 0) {
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		}
	}
}
