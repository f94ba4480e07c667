/*
 * A logger bound to one key that filters by a minimum level and forwards entries to its owning log
 * system. isLoggable compares only the level and ignores the context, and write hands the entry,
 * in stable form, to the system.
 */
package com.alvefen.core.log.sacore;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.lang.id.UniqueId;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.log.impl.LoggerImpl;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaCoreLogger extends LoggerImpl {
	
	private final @NonNull SaCoreLogSystem logSystem;
	/**
	 * A level passes isLoggable when it is greater than or equal to this value, which stays LOG
	 * until setMinLevel changes it.
	 */
	private @NonNull Level minLevel = Level.LOG;
	private final @NonNull  Id id;
	
	SaCoreLogger(
			@NonNull SaCoreLogSystem logSystem,
			@NonNull MultiPartName key) {
		super(key);
		this.logSystem = logSystem;
		// Each logger gets a fresh id, so toString tells apart loggers with the same key.
		id = new UniqueId();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(key)
			.printValueLine(id)
			.printKeyValueLine("logSystem",logSystem)
			.printKeyValueLine("minLevel",minLevel)
			.done()
			.toString();
	}
	
	@Override
	public void setMinLevel(@NonNull Level minLevel) { 	
		this.minLevel = minLevel;
	}
	
	@Override
	protected void write(@NonNull LogEntry entry) {
		logSystem.write(entry.toStableForm());
	}
	
	@Override
	public boolean isLoggable(@Nullable ActorContext ctx,@NonNull Level level) {
		return level.greaterThanOrEqualTo(minLevel);
	}
}
