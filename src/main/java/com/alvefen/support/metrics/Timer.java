/*
 * Measures total elapsed time with System.nanoTime across one or more start/stop intervals, plus
 * any durations added directly, and reports it as text or as a log entry. Calling start on a
 * running timer, or stop on a stopped one, throws IllegalStateException; resetAndStart and reset
 * work in any state. Readings taken through totalNanos include the interval still open, so
 * toString and log can report a running timer.
 */
package com.alvefen.support.metrics;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.StringUtil;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class Timer {
	private static final long nanosPerSecond = 1000000000L;
		
	private final @NonNull Logger logger;
	private final @NonNull MultiPartName name;
	private boolean running = false; // track if we are currently timing or not...
	private long startNanos;
	private long totalNanos;
		
	public static final String timeKey = "time";
	public static final String secondsKey = "second";
	public static final String nanosKey = "nanos";
	
	public Timer(String name) {
		this(new MultiPartName("timer",name));
	}
	
	public Timer(MultiPartName name) {
		this.name = name;
		this.logger = Logger.valueOf(name);
	}
	
	public @NonNull Timer start() {
		if (running) 
			throw new IllegalStateException(this+" has already been started");
		running = true;
		startNanos = System.nanoTime();
		return this;
	}
			
	/**
	 * Any open interval is dropped rather than added, and timing restarts from zero.
	 */
	public @NonNull Timer resetAndStart() {
		running = true;
		totalNanos = 0;
		startNanos = System.nanoTime();
		return this;
	}
		
	public @NonNull Timer stop() {
		long endNanos = System.nanoTime();
		if (!running) 
			throw new IllegalStateException(this+" has not been started");
		running = false;
		totalNanos += (endNanos-startNanos);
		return this;
	}		

	public @NonNull Timer reset() {
		running = false;
		totalNanos = 0;
		return this;
	}
	
	/**
	 * Adds the whole seconds and the nanosecond part separately; for example, 1.5 s adds 1 ×
	 * 1,000,000,000 plus 500,000,000 nanoseconds.
	 */
	public @NonNull Timer add(@NonNull Duration duration) {
		totalNanos += duration.getSeconds() * nanosPerSecond;
		totalNanos += duration.getNano();
		return this;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public @NonNull Duration totalDuration() {
		long nanos = totalNanos();
		return Duration.ofNanos(nanos);
	}
	
	@SuppressWarnings("null")
	public @NonNull String getDurationString() {
		return StringUtil.toDurationString(totalDuration()); 
	}
	
	/**
	 * While running, the time since start is added to the stored total without changing any state,
	 * so repeated calls return growing values.
	 */
	public long totalNanos() {
		long endNanos = System.nanoTime();
		if (!running)
			return totalNanos;
		return totalNanos+(endNanos-startNanos);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forLabel(name.toString())
			.printValueLine(getDurationString())
			.printKeyValueLine("running", running)
			.done().toString(); 
	}
		
	public void log() {
		log(ActorContext.staticContext());
	}
	
	public void log(@NonNull ActorContext ctx) {
		// A running timer is logged at INFO and a stopped one at METRIC, so only finished
		// measurements are reported at the metric level.
		log(ctx, !running?Level.METRIC:Level.INFO,"$[time]");
	}
	
	public void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message) {
		long nanos = totalNanos();
		@NonNull Duration totalTime = totalDuration();
		// Splits the total into whole seconds and the remaining nanoseconds: 2,500,000,000 ns logs
		// second=2 and nanos=500,000,000.
		logger.log(ctx, level, new MutableDetails()
			.add(LogEntry.messageKey, message)
			.add(timeKey, StringUtil.toDurationString(totalTime))
			.add(secondsKey, nanos/nanosPerSecond)
			.add(nanosKey, nanos%nanosPerSecond)
			);
	}
}
