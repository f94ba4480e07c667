/*
 * Accumulates wall-clock time, measured with System.nanoTime, over repeated start/stop intervals
 * and counts the runs they cover, so that the total and the average per run can be printed or
 * logged. Only closed intervals count: start records the start time, and stop adds the elapsed
 * time and the run count to the totals. Calling start or resetAndStart while an interval is open
 * first closes it through stop, so that interval is kept as a run. Calling stop with no open
 * interval does nothing.
 */
package com.alvefen.support.metrics;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.detail.Details;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.StringUtil;

import java.time.Duration;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class TimeAggregator {
	private final @NonNull Logger logger;
	private final MultiPartName name;
	private boolean running = false;
	private long startNanos;
	/**
	 * Number of runs the total covers, and the divisor for the average: a total of 60 ms over 3
	 * runs gives 20 ms.
	 */
	private int runs = 0;
	private long totalNanos;
		
	public static final String totalTimeKey = "totalTime";
	public static final String totalNanosKey = "totalNanos";
	public static final String runsKey = "runs";
	public static final String avgTimeKey = "avg";

	public TimeAggregator(@NonNull String name) {
		this(new MultiPartName("TimeAggregator",name));
	}
	
	public TimeAggregator(@NonNull MultiPartName name) {
		this.name = name;
		this.logger = Logger.valueOf(name);
	}
		
	/**
	 * Drops an open interval without adding its time, unlike start, which closes it first.
	 */
	public @NonNull TimeAggregator reset() {
		running = false;
		totalNanos = 0;
		runs = 0;
		return this;
	}

	public @NonNull TimeAggregator start() {
		if (running) 
			stop();
		running = true;
		startNanos = System.nanoTime();
		return this;
	}
			
	/**
	 * The open interval is stopped and counted before the totals are zeroed, so its time is
	 * discarded too; only the new interval will count.
	 */
	public @NonNull TimeAggregator resetAndStart() {
		if (running) 
			stop();
		running = true;
		totalNanos = 0;
		runs = 0;
		startNanos = System.nanoTime();
		return this;
	}
		
	public @NonNull TimeAggregator stop() {
		long endNanos = System.nanoTime();
		if (running) {
			running = false;
			totalNanos += endNanos - startNanos;
			runs += 1;
		}
		return this;
	}		

	/**
	 * Lets one measured interval stand for several runs; for example, 50 ms stopped with runs 100
	 * adds 100 to the count and gives an average of 0.5 ms.
	 */
	public @NonNull TimeAggregator stop(@Positive int runs) {
		long endNanos = System.nanoTime();
		if (running) {
			running = false;
			totalNanos += endNanos - startNanos;
			this.runs += runs;
		}
		return this;
	}		

	public int runs() {
		return runs;
	}
	public long totalNanos() {
		return totalNanos;
	}
	public @NonNull Duration totalDuration() {
		long nanos = totalNanos();
		return Duration.ofNanos(nanos);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		TextPrinter writer = TextPrinter.forLabel(name.toString())
			.printValueLine(StringUtil.toDurationString(totalDuration()))
			.printKeyValueLine("runs",runs)
			;
		// Skipped when no run has been recorded, since Duration.dividedBy throws
		// ArithmeticException when dividing by zero.
		if (runs>0) {
			@NonNull Duration avgTime = totalDuration().dividedBy(runs);
			writer.printKeyValueLine(avgTimeKey, StringUtil.toDurationString(avgTime));
		}
		return writer.done().toString(); 
	}
	
	public void log() {
		log(ActorContext.staticContext());
	}
	
	public void log(@NonNull ActorContext ctx) {
		log(ctx, Level.METRIC,"total=$[totalTime], runs=$[runs], avg=$[avg]");
	}
	
	@SuppressWarnings("null")
	public void log(@NonNull ActorContext ctx, @NonNull Level level, @NonNull String message) {
		long nanos = totalNanos();
		int runs = runs();
		@NonNull Duration totalTime = totalDuration();
		// Nothing is logged until at least one run has finished, which also keeps the average's
		// division away from zero.
		if (runs>0) {
			Details<Object> details = new MutableDetails<>()
				.add(LogEntry.messageKey,message)
				.add(totalTimeKey,StringUtil.toDurationString(totalTime))
				.add(totalNanosKey,nanos)
				.add(runsKey,runs)
				.add(avgTimeKey,StringUtil.toDurationString(totalTime.dividedBy(runs)))
				;
			logger.log(ctx, level, details);
		}
	}	
}
