/*
 * Runs a handler on its own thread up to count times, passing invocation numbers 1, 2, 3 and so
 * on. When period is positive, each run waits up to period milliseconds on syncObject first, and
 * signal() cuts that wait short. close() sets the closed flag, wakes the runner and joins it, and
 * the runner closes the handler when its loop ends. An exception from the handler ends the loop
 * and is passed to the thread's uncaught exception handler, if it has one.
 */
package com.alvefen.core.util.thread;

import com.alvefen.core.text.writer.TextPrinter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class WorkCountThread implements AutoCloseable {
	private final @NonNull String name;
	private final WorkCountThread.@NonNull Runner runner;
	private final @NonNull MessageHandler<@NonNull Integer> handler;
	private final @NonNull int count;
	private final @NonNull long period;
	private final @NonNull Object syncObject;
	/**
	 * Volatile, so the runner sees the write made by close() without holding syncObject.
	 */
	private transient volatile @NonNull boolean closed = false;

	public WorkCountThread(@NonNull String name, @NonNull int count, @NonNull long period,
			@NonNull MessageHandler<@NonNull Integer> handler) {
		this.name = name;
		syncObject = new Object();
		this.handler = handler;
		this.count = count;
		this.period = period;
		runner = new Runner();
		runner.start();
	}

	/**
	 * Ends a pending timed wait early; if the runner is not waiting at that moment, the
	 * notification is lost.
	 */
	public void signal() {
		synchronized (syncObject) {
			syncObject.notifyAll();
		}
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(name)
				.printKeyValueLine("open", !closed)
				.printKeyValueLine("running", runner.isAlive())
				.printKeyValueLine("period", period)
				.done().toString();
	}

	private final class Runner extends Thread {
		@Override
		public void run() {
			try {
				try {
					// With count 3 the handler gets 1, 2 and 3; a count of zero or less runs it
					// never.
					for (int invocationNumber = 1; !closed && invocationNumber <= count; ++invocationNumber) {
						// A period of zero or less means no waiting, so the runs follow each other
						// at once.
						if (period > 0) {
							synchronized (syncObject) {
								syncObject.wait(period);
							}
						}
						// Continue rather than return, so the loop test sees closed and exits
						// without another run.
						if (closed)
							continue;
						handler.doWork(invocationNumber);
					}
				} finally {
					// Closes the handler whether the loop finished, was closed or threw.
					handler.close();
				}
			} catch (Exception e) {
				@SuppressWarnings("null")
				@NonNull Thread t = Thread.currentThread();
				Thread.@Nullable UncaughtExceptionHandler handler = t.getUncaughtExceptionHandler();
				if (handler != null) {
					handler.uncaughtException(t, e);
				}
			}
		}
	}

	/**
	 * Close this {@link Thread} allowing it to be garbage collected. No further
	 * invocations of the handler are started once it is closed.
	 */
	@Override
	@SuppressWarnings("null")
	public void close() {
		try {
			// Set before waking the runner, so the woken wait sees the flag.
			closed = true;
			signal();
			// Blocks until any run in progress and the handler close have finished.
			runner.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
