/*
 * Buffers log entries in a lock-free queue and drains them in batches on a dedicated daemon
 * thread, which a subclass starts with start once its own fields are set. write filters by the
 * condition, then either queues the entry or, once maxMessages are queued, drops it and flags an
 * overflow. The thread waits on the monitor until entries arrive, done is set or targetTime
 * passes, then takes up to maxBlockSize entries for handleMessages, calling handleOverflow first
 * if anything was dropped. After done is set the loop drains what remains, then runs handleClose
 * and notifies waiters.
 */
package com.alvefen.core.log.sacore.writer;

import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.ssd.FormatString;
import com.alvefen.core.text.writer.TextPrinter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.checkerframework.checker.initialization.qual.UnknownInitialization;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class AsyncLogWriter 
implements LogWriter {
	protected final @NonNull ActorContext ctx;
	
	private final @NonNull ConcurrentLinkedQueue<@NonNull LogEntry> messages = new ConcurrentLinkedQueue<>();
	/**
	 * Count kept beside the queue so reads avoid the queue's linear size(); it can briefly lag,
	 * because adding and incrementing are separate steps.
	 */
	private final @NonNull AtomicInteger size = new AtomicInteger();
	private volatile boolean done = false;
	/**
	 * Set by write when an entry is dropped and cleared by the thread after handleOverflow.
	 */
	private volatile boolean overflow = false;
	private final @NonNull Thread thread;
	private final @NonNull Predicate<@NonNull LogEntry> condition;
	protected boolean isClosed = false;
	
	private final @NonNull Object monitor = new Object();
	
	/**
	 * A write that brings the count to at least this wakes the thread at once; below it, entries
	 * wait up to targetTime.
	 */
	private final int targetBlockSize;
	private final @NonNull Duration targetTime;
	private final int maxBlockSize;
	private final int maxMessages;
	
	protected AsyncLogWriter(
			@NonNull ActorContext ctx,
			@NonNull Predicate<@NonNull LogEntry> condition) {
		// Defaults: wake on every entry, batches of at most 5000, at most 10000 queued, waits of
		// one minute.
		this(ctx,condition,1,5000,10000,Duration.ofMinutes(1));
	}
	
	protected AsyncLogWriter(
			@NonNull ActorContext ctx,
			@NonNull Predicate<@NonNull LogEntry> condition,
			int targetBlockSize,
			int maxBlockSize,
			int maxMessages,
			@NonNull Duration targetTime) {
		this.ctx = ctx;
		this.condition = condition;
		this.targetBlockSize = targetBlockSize;
		this.maxBlockSize = maxBlockSize;
		this.maxMessages = maxMessages;
		this.targetTime = targetTime;
		
		@SuppressWarnings("initialization")
		@NonNull AsyncLogWriter self = this;
		
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					self.handleOpen();
					try {
						for (;;) {
							if (self.process())
								break;
						}
					} finally {
						// Set before handleClose so write stops queueing while the subclass shuts
						// down.
						done = true;
						self.handleClose();
						isClosed = true;
						synchronized (monitor) {
							monitor.notifyAll();
						}
					}
				} catch (Exception e) {
					done = true;
					System.out.println("Error processing log event: " + e);
				}
				
			}
		},getClass().getSimpleName());
		// Daemon, so a writer that is never closed does not keep the JVM alive.
		thread.setDaemon(true);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("done", done)
			.printKeyValueLine("closed", isClosed)
			.printKeyValueLine("running", thread.isAlive())
			.printKeyValueLine("id", Objects.hashCode(this))
			.done().toString();
	}
	
	/**
	 * Must be called exactly once, after the subclass's fields are set, because handleOpen runs on
	 * the new thread right away.
	 */
	protected void start(
			@UnknownInitialization(AsyncLogWriter.class) AsyncLogWriter this) {
		@SuppressWarnings("initialization")
		@NonNull AsyncLogWriter self = this;

		self.thread.start();
	}

	protected void handleOpen() throws Exception {}
	protected void handleClose() throws Exception {}
	protected void handleOverflow() throws Exception {}
	
	protected abstract void handleMessages(@NonNull Iterable<@NonNull LogEntry> logEntries, int count)
	throws Exception;

	@Override
	public final void asyncClose() {
		synchronized (monitor) {
			done = true;
			monitor.notifyAll();
		}
	}
	
	/**
	 * Waits up to 30 seconds for the thread to drain and run handleClose, then discards whatever
	 * is still queued.
	 */
	@Override
	public final void close() {
		synchronized (monitor) {
			done = true;
			monitor.notifyAll();
		}
		
		try {
			thread.join(30000);
			synchronized (monitor) {
				while (messages.poll() != null)
					size.decrementAndGet();
			}
		} catch (InterruptedException e) {
			Logger.valueOf(getClass()).log(ctx, Level.INFO, "Unable to join execution thread due to $[#1]", e);
		} 
	}
	
	private final boolean process() {
		
		ArrayList<LogEntry> toProcess;
		
		synchronized (monitor) {
			try {
				// A timeout with entries queued ends this loop, so a partial batch below
				// targetBlockSize still flushes.
				while (!done && size.intValue() == 0) {
					monitor.wait(targetTime.toMillis());
				}
				if (messages.isEmpty())
					return done;
				
				// For example, with 7000 queued and maxBlockSize 5000, this batch takes 5000 and
				// the next call takes the other 2000.
				int processCount = Math.min(maxBlockSize, size.intValue());
				toProcess = new ArrayList<>(processCount);
				for (int count=0;count<processCount;count++) {
					toProcess.add(messages.remove());
				}
				size.addAndGet(-processCount);
			} catch(InterruptedException e) {
				done = true;
				return false;
			}
		}
		try {
			if (overflow) {
				handleOverflow();
				overflow = false;
			}
			handleMessages(toProcess,toProcess.size());
		} catch (Exception e) {
			// Only this batch is lost; the loop goes on with the next.
			Logger.valueOf(getClass()).log(ctx, Level.INFO, "Message processing failure causing message loss $[#1]", e);
		}
		return false;
	}
	
	@Override
	public final void write(
			@NonNull ActorContext ctx, 
			@NonNull FormatString msg,
			@NonNull LogEntry logEntry) {
		if (done)
			return;
		
		if (!condition.test(logEntry))
			return;
			
		// Queue full: the entry is dropped and the thread is woken so handleOverflow runs before
		// its next batch.
		if (size.get() >= maxMessages) {
			synchronized (monitor) {
				overflow = true;
				monitor.notifyAll();
			}
		} else {
			messages.add(logEntry);
			int size = this.size.incrementAndGet();
			// With targetBlockSize 1 every write notifies; larger values let entries pile up until
			// the count reaches it or targetTime elapses.
			if (size >= targetBlockSize) {
				synchronized (monitor) {
					monitor.notifyAll();
				}
			}
		}
	}
}
