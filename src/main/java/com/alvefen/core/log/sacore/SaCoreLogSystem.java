/*
 * Keeps one cached logger per name and a list of log writers, and fans each entry from a logger
 * out to every writer. Loggers from getLogger call back into write, which joins the shared prefix
 * format with the entry's message and hands it, with the subsystem context, to each writer in
 * turn. The writer list is never edited in place: adding and removing build a new list and swap
 * the field. On close, all writers are signalled first and only then closed one by one.
 */
package com.alvefen.core.log.sacore;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.log.impl.LogSystem;
import com.alvefen.core.log.sacore.writer.ConsoleAsyncLogWriter;
import com.alvefen.core.log.sacore.writer.LogWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SubsystemActorContext;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.impl.ConsoleTextPrinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaCoreLogSystem extends LogSystem {
	/**
	 * Starts as a fixed-size or immutable list, so any change must replace the field rather than
	 * modify it.
	 */
	private @NonNull Collection<@NonNull LogWriter> writers;
	/**
	 * Prefix that write combines with each entry's message to build the format passed to writers.
	 */
	private @NonNull FormatString baseFormatString 
		= FormatString.valueOf(
			"$[level] @white $[key.shortName]: @normal"
		);
	
	/**
	 * Filled lazily by getLogger; entries are never removed.
	 */
	private final @NonNull HashMap<MultiPartName, @NonNull SaCoreLogger> loggerMap 
		= new HashMap<>();
	
	public SaCoreLogSystem(@NonNull SubsystemActorContext sysCtx,boolean includeConsoleLog) {
		super(sysCtx);
		if (includeConsoleLog)
			writers = Arrays.asList(
					new ConsoleAsyncLogWriter(
							sysCtx,
							new ConsoleTextPrinter(sysCtx,false)
					)
			);
		else
			writers = Collections.emptyList();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("system",system)
			.printKeyValueLine("loggers",loggerMap.size())
			.done()
			.toString();
	}
	
	@Override
	protected void handleStartSubsystem() {
		subsysCtx();
	}
	
	@Override
	protected void handleCloseSubsystem() {
		// Both loops walk the same snapshot, so every writer begins stopping before the first
		// blocking close call.
		@NonNull Collection<@NonNull LogWriter> current = writers;
		for (@NonNull LogWriter writer : current) {
			writer.asyncClose();
		}
		for (@NonNull LogWriter writer : current) {
			writer.close();
		}
	}
	
	@Override
	public void addLogWriters(@NonNull Collection<@NonNull LogWriter> logWriters) {
		@NonNull Collection<@NonNull LogWriter> current = this.writers;
		// Existing writers keep their order and the new ones follow them.
		@NonNull ArrayList<@NonNull LogWriter> writers = new ArrayList<>(
			current.size() + logWriters.size()
		);
		writers.addAll(current);
		writers.addAll(logWriters);
		this.writers = writers;
	}
	
	@Override
	public void removeLogWriters(@NonNull Predicate<@NonNull LogWriter> toRemove) {
		@NonNull Collection<@NonNull LogWriter> current = this.writers;
		@NonNull ArrayList<@NonNull LogWriter> writers = new ArrayList<>(this.writers.size());
		
		for (LogWriter writer : current) {
			if (!toRemove.test(writer))
				writers.add(writer);
		}
		this.writers = writers;
	}
	
	/**
	 * The combined format is built once per entry and shared by all writers; with no writers the
	 * entry goes nowhere.
	 */
	void write(@NonNull LogEntry entry) {
		@NonNull ActorContext ctx = subsysCtx();
		@NonNull FormatString fs = FormatString.valueOf(
			baseFormatString, 
			entry.message()
		);
		
		for (LogWriter writer : writers) {
			writer.write(ctx,fs,entry);
		}
	}

	@Override
	public @NonNull SaCoreLogger getLogger(@NonNull MultiPartName key) {
		// An equal key always returns the same logger instance.
		@Nullable SaCoreLogger logger = loggerMap.get(key);
		if (logger != null)
			return logger;
		@NonNull SaCoreLogger newLogger = new SaCoreLogger(this,key);
		loggerMap.put(key, newLogger);
		return newLogger;
	}
}
