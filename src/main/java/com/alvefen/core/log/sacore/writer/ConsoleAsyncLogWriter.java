/*
 * Prints batches of log entries to a console printer, each line prefixed by the entry's time in
 * the context's zone. Batches hold at most 100 entries, up to 16384 may be queued, and the thread
 * waits at most one second before flushing. The printer is locked for a whole batch so its lines
 * stay together. A system header comes before the first batch, and a date line appears whenever an
 * entry's date differs from the last one printed.
 */
package com.alvefen.core.log.sacore.writer;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.lang.sync.lock.SaLock;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.format.Header;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ConsoleAsyncLogWriter extends AsyncLogWriter {
	/**
	 * For example, 14:03:09.120Z for a time in UTC.
	 */
	static final @NonNull DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss.SSSX");
	private final @NonNull ConsoleTextPrinter writer;
	
	private @NonNull FormatString baseFormatString = FormatString.valueOf(
			"$[level] @white $[key.shortName]: @normal"
	);;	
	
	/**
	 * Date of the last printed entry; null only before the first batch, which is also what
	 * triggers the header.
	 */
	private @Nullable LocalDate currentDate = null;
	private final @NonNull ZoneId tz;
	
	public ConsoleAsyncLogWriter(
			@NonNull ActorContext ctx,
			@NonNull ConsoleTextPrinter writer) {
		// Accepts every entry.
		this(ctx,writer,logEntry->true);
	}
	
	public ConsoleAsyncLogWriter(
			@NonNull ActorContext ctx,
			@NonNull ConsoleTextPrinter writer,
			@NonNull Predicate<@NonNull LogEntry> writeCheck) {
		super(ctx,writeCheck,1,100,16 * 1024,Duration.ofSeconds(1));
		this.writer = writer;
		tz = ctx.getZoneId();
		// Called last, so the thread sees writer and tz already assigned.
		start();
	}
	
	@Override
	protected void handleOpen() throws IOException {
		
	}
	
	@Override
	protected void handleClose() throws IOException {
		
	}
	
	@Override
	protected void handleMessages(
			@NonNull Iterable<@NonNull LogEntry> toProcess, 
			int count)
	throws Exception {
		
		// Entries without a time reuse the previous entry's time in this block. The first such
		// entry uses the current time in the context zone.
		@NonNull ZonedDateTime localWhen = ZonedDateTime.now(tz);
		try (@NonNull SaLock lock1 = writer.lock()) {
			if (currentDate == null) {
				writer.println(new Header(ctx.system().toString(Level.INFO)));
			}
			
			for (@NonNull LogEntry oldEntry : toProcess) {
				@NonNull LogEntry entry = oldEntry.toStableForm();
				@Nullable Instant when = entry.tryGetValue(ctx,Details.timeKey);
				if (when != null) {
					localWhen = ZonedDateTime.ofInstant(when,tz);
				}
				
				@Nullable LocalDate currentDate = this.currentDate;
				@NonNull LocalDate localDate = LocalDate.from(localWhen);
				
				// The first date line stands alone; each later change of day adds two blank lines
				// before it.
				if (currentDate == null 
				|| !localDate.equals(currentDate)) {
					if (currentDate != null) {
						writer.println();
						writer.println();
					}
					writer.printfln("Date is now: $[#1]",localDate);
					writer.println();
					this.currentDate = localDate;
				}

				@NonNull FormatString fs = FormatString.valueOf(baseFormatString,entry.message());
				// A failure on one entry goes to standard output and the rest of the batch still
				// prints.
				try {
					writer.print(timeFormat.format(localWhen)).print(" ");
					writer.println(Level.LOG, fs, entry);
				} catch (Exception e) {
					System.out.println("--> ConsoleAsyncLogWriter : " + e);
					e.printStackTrace();
				}
			}
		} catch (Exception e){
			// Failures outside the per-entry try, such as taking the lock or printing the header
			// or a date line, abandon the rest of the batch.
			Logger.valueOf(getClass()).log(ctx, Level.INFO, "Log write failure $[exception]",e);
		}
	}
}
