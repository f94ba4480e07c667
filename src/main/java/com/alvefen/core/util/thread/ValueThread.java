package com.alvefen.core.util.thread;

import com.alvefen.core.text.writer.TextPrinter;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * The Class {@link ValueThread} will invoke a {@link MessageHandler} each time there is
 * a call to {@link #signal(Object)} with a value that is greater than the last value for which the
 * {@link MessageHandler} was invoked. The new value will be passed to the {@link MessageHandler}.
 *
 * @param <V> - the value type for signal to the child thread.
 */
public class ValueThread<V> implements AutoCloseable {
	private final @NonNull String name;
	private final ValueThread<V>.@NonNull Runner runner;
	private final @NonNull ValueSemaphore<V> semaphore;
	private final @NonNull MessageHandler<V> handler;
	private transient @NonNull V previousValue;

	/**
	 * Provide a name for the {@link ValueThread} as it will be shown in
	 * printouts and used to name the related semaphore.
	 *
	 * @param name a name for the thread and related objects.
	 * @param comparator a comparator of the value type of this instance.
	 * @param handler the message handler class to handle a change in the value.
	 * @param previousValue the initial value.
	 */
	public ValueThread(@NonNull String name, @NonNull Comparator<V> comparator, @NonNull MessageHandler<V> handler,
			@NonNull V previousValue) {
		this.name = name;
		semaphore = new ValueSemaphore<V>(name + "Semaphore", comparator, previousValue);
		this.handler = handler;
		this.previousValue = previousValue;
		// All fields are assigned before the runner is created and started, because run() reads
		// semaphore, handler and previousValue as soon as start() returns.
		runner = new Runner();
		runner.start();
	}

	@Override
	@Pure
	public @NonNull int hashCode() {
		return name.hashCode();
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(name)
				.printKeyValueLine("semaphore", semaphore)
				.printKeyValueLine("open", !semaphore.isClosed())
				.printKeyValueLine("running", runner.isAlive())
				.done().toString();
	}

	private final class Runner extends Thread {
		@Override
		public void run() {
			try {
				while (!semaphore.isClosed()) {
					// The returned value becomes both the baseline for the next wait and the value
					// handed to the handler. Only the runner thread writes previousValue after
					// construction.
					previousValue = semaphore.waitForSignal(previousValue);
					// Checking again after the wait keeps the handler from running with a value
					// that arrived as the semaphore was closed.
					if (semaphore.isClosed())
						return;
					handler.doWork(previousValue);
				}
			} catch (Exception e) {
				// Any exception from waiting or from the handler ends the runner. It goes to this
				// thread's uncaught-exception handler when one is set and is otherwise dropped.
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
	 * Signal the {@link ValueThread} that an event has occured.
	 * The handler will be invoked if the value is greater than
	 * the last value for which the handler was invoked.
	 * The given value is signalled to the {@link MessageHandler}.
	 *
	 * @param value the new value for for the event that occurred
	 */
	public void signal(@NonNull V value) {
		semaphore.signal(value);
	}

	/**
	 * Close this {@link Thread} allowing it to be garbage collected.
	 */
	@Override
	@SuppressWarnings("null")
	public void close() {
		try {
			// The order matters: closing the semaphore lets the runner leave its loop, join waits
			// for it, and only then is the handler closed, so doWork never overlaps handler.close.
			// An exception at any step skips the later steps.
			semaphore.close();
			runner.join();
			handler.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
