/*
 * Writes log entries as text lines to a series of size-limited files in one directory. The
 * constructor picks a file name with newLogFile, opens a printer on it and calls start(). Each
 * batch passed to handleMessages writes the system header if it has not been written yet. Each
 * entry then gets a "Date is now" line whenever its local date changes, followed by the entry
 * itself with a time prefix. When the file passes maxFizeSize, the writer switches to a new file;
 * file, writer and currentDate are swapped together, and handleClose closes the printer and
 * deletes the file if it is empty.
 */
package com.alvefen.core.log.sacore.writer;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Header;
import com.alvefen.core.text.writer.impl.PrintStreamTextPrinter;
import com.alvefen.core.type.DateTimes;
import com.alvefen.core.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FileAsyncLogWriter
		extends
			AsyncLogWriter {

	/**
	 * Shares the console writer's formatter, so times look the same in both outputs.
	 */
	static final @NonNull DateTimeFormatter timeFormat
			= ConsoleAsyncLogWriter.timeFormat;

	private final @NonNull File logDir;
	/**
	 * Compared with file.length(), so it is a byte count; it is checked only after an entry is
	 * written, so a file ends up to one entry over the limit.
	 */
	private int maxFizeSize;
	private final @NonNull String fileNamePrefix;

	/**
	 * The file that writer prints to; it is replaced on rotation, together with writer.
	 */
	private transient @NonNull File file;
	private transient @NonNull PrintStreamTextPrinter writer;
	private @NonNull FormatString baseFormatString = FormatString
			.valueOf("$[level] @white $[key.shortName]: @normal");
	/**
	 * Local date of the last "Date is now" line in the current file; null forces a new date line,
	 * which is how each rotated file starts with its date.
	 */
	private transient @Nullable LocalDate currentDate;
	/**
	 * Only the first file depends on this flag; rotation writes the header of a new file directly.
	 */
	private transient boolean headerWritten;
	/**
	 * Zone taken from the context; entry times and day changes are computed in it.
	 */
	private final @NonNull ZoneId tz;

	public FileAsyncLogWriter(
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
		this.tz = ctx.getZoneId();
		// Keeps at most five matching files, counting the new one; opening the PrintStream creates
		// the file, and its FileNotFoundException escapes the constructor.
		file = newLogFile(logDir, this.fileNamePrefix,5);
		writer = new PrintStreamTextPrinter(ctx, new PrintStream(file));
		// Called last, once every field the handlers read has been set.
		start();
	}

	/**
	 * Deletes the oldest matching files so that, once the caller creates the returned file, at
	 * most maxFiles remain. For example, with 7 files and maxFiles 5, indexes 0 to 2 are deleted,
	 * leaving 4 plus the new one. Listing or delete failures are printed and ignored, so a name is
	 * still returned. Names have one-second resolution, so a later file of the same second gets
	 * the next number after the newest one, "_000001" and up, which sorts after the plain name.
	 */
	static final @NonNull File newLogFile(
			@NonNull File logDir,
			@NonNull String fileNamePrefix,
			int maxFiles) {
		// The timestamp uses ZonedDateTime.now() in the JVM default zone, not the context zone
		// used for entry times.
		@NonNull String fileName = TextPrinter
				.forString()
				.print(fileNamePrefix).print("-")
				.print(DateTimes.yyyymmdd_hhmmss.format(ZonedDateTime.now()))
				.done()
				.toString();
		try {
			// Any name that starts with the prefix and ends in ".log" is counted and may be
			// pruned.
			@NonNull File[] files = CommonUtil.asNonNull(logDir.listFiles((d,n)->n.startsWith(fileNamePrefix) && n.endsWith(".log")));
			// Sorting by path puts names that differ only in the yyyymmdd_hhmmss part in time
			// order, so index 0 is the oldest.
			Arrays.sort(files);
			// Captured before pruning so that the counter below still sees the newest name, even
			// if it was deleted.
			@Nullable String newest = files.length > 0 ? files[files.length-1].getName() : null;
			// Same as files.length >= maxFiles; with maxFiles 5 and 4 files, nothing is deleted.
			if (files.length > (maxFiles-1)) {
				for (int idx = 0; idx <= files.length - maxFiles; idx++) {
					files[idx].delete();
				}
			}
			// Newest "name.log" has '.' after the name, giving "_000001"; newest "name_000003.log"
			// parses "000003" and gives "_000004".
			if (newest != null && newest.startsWith(fileName))
				fileName += String.format("_%06d", newest.charAt(fileName.length()) == '_'
						? Integer.parseInt(newest.substring(fileName.length()+1, newest.length()-4)) + 1 : 1);
		} catch (Exception e) {
			// sink
			e.printStackTrace();
		}
		return new File(logDir,fileName + ".log");
	}

	@Override
	protected void handleMessages(
			 @NonNull Iterable<@NonNull LogEntry> toProcess,
			int count)
			throws Exception {
		// Fallback time for entries without a time detail; an entry without a time reuses the
		// previous entry's time in the batch, or the batch start.
		@NonNull ZonedDateTime localWhen = ZonedDateTime.now(tz);
		try {
			// The first file gets its system header here; later files get it when they are
			// opened.
			if (!headerWritten) {
				writer.println(new Header(ctx.system().toString(Level.INFO)));
				headerWritten = true;
			}
			for (@NonNull LogEntry oldEntry : toProcess) {
				@NonNull LogEntry entry = oldEntry.toStableForm();
				@Nullable Instant when = entry.tryGetValue(ctx, Details.timeKey);
				if (when != null) {
					localWhen = ZonedDateTime.ofInstant(when, tz);
				}
				@Nullable LocalDate currentDate = this.currentDate;
				@NonNull LocalDate localDate = LocalDate.from(localWhen);
				// True for the first entry in a file (currentDate null) and when an entry crosses
				// midnight in tz.
				if (currentDate == null || !localDate.equals(currentDate)) {
					// Blank lines separate days inside one file, but a fresh file starts directly
					// with the date line.
					if (currentDate != null) {
						writer.println();
						writer.println();
					}
					writer.printfln("Date is now: $[#1]", localDate);
					writer.println();
					this.currentDate = localDate;
				}
				// A failure on one entry is printed to standard output and the loop goes on with
				// the next entry, so one bad message does not drop the rest of the batch.
				try {
					// Puts the level and short-key prefix in front of the entry's own message.
					@NonNull FormatString fs = FormatString.valueOf(baseFormatString, entry.message());
					writer.print(timeFormat.format(localWhen)).print(" ");
					writer.println(Level.LOG,fs, entry);
				} catch (Exception e) {
					// sink
					System.out.println("----> " + e);
				}
				// Checked after every entry, so rotation happens mid-batch and later entries in
				// the batch go to the new file.
				if (file.length() > maxFizeSize) {
					@NonNull File newFile = newLogFile(logDir, fileNamePrefix, 5);
					@NonNull PrintStreamTextPrinter newWriter = new PrintStreamTextPrinter(ctx, new PrintStream(newFile));
					// The new printer is installed before the old one is closed, so writer never
					// refers to a closed printer.
					@NonNull PrintStreamTextPrinter oldWriter = writer;
					writer = newWriter;
					file = newFile;
					// Forces a date line as the first entry line of the new file.
					this.currentDate = null;
					oldWriter.close();
					// The new file gets its header here, because headerWritten is already true.
					writer.println(new Header(ctx.system().toString(Level.INFO)));
				}
			}
		} catch (Exception e) {
			// sink
			Logger.valueOf(getClass()).log(ctx,Level.INFO,"Log write failure $[exception]",e);
		}
	}

	@Override
	protected void handleOpen() throws Exception {
		// we already opened on construction.
	}

	@Override
	protected void handleClose() throws Exception {
		// A file that never received a batch holds no header and is empty, so it is removed rather
		// than left as an empty log.
		writer.close();
		if (file.length() == 0) {
			//noinspection ResultOfMethodCallIgnored
			file.delete();
		}
	}
}
