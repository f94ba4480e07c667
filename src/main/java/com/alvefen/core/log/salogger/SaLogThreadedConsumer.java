package com.alvefen.core.log.salogger;

import com.alvefen.core.log.LogSystem;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Consumes log messages and passes them to another thread for processing.
 *
 * <p>Once at least {@code maxMessages} are queued, newly consumed messages
 * are dropped and {@link #handleOverflow()} is called before the next
 * block of messages is handled. Messages are handed to
 * {@link #handleMessages(Iterable, int)} in blocks of at most
 * {@code maxBlockSize}.</p>
 *
 */
public abstract class SaLogThreadedConsumer implements SaLogMessageConsumer {

	protected final @NonNull ActorContext ctx;

	private final @NonNull ConcurrentLinkedQueue<SaLogMessage> messages = new ConcurrentLinkedQueue<>();

	/**
	 * Kept beside the queue because it is incremented only after the add and decremented only
	 * after the removes, so a count read from it never exceeds what remove() can take.
	 */
	private final @NonNull AtomicInteger size = new AtomicInteger();
	/**
	 * Volatile because consume reads it on logging threads without holding the monitor.
	 */
	private volatile boolean done = false;
	private volatile boolean overflow = false;

	private final @NonNull Thread thread;

	private final @NonNull LoggableCondition condition;

	protected final @NonNull Logger logger;

	protected boolean isClosed = false;

	private final @NonNull Object monitor = new Object();

	private final int targetBlockSize;
	private final @NonNull Duration targetTime;
	private final int maxBlockSize;
	private final int maxMessages;

	public SaLogThreadedConsumer(@NonNull SaLoggerProvider provider,
								 @NonNull ActorContext ctx,
								 @NonNull LoggableCondition condition) {
		// Defaults: wake the worker on every message (target block 1), hand over at most 5000 per
		// block, drop new messages once 10000 are queued, and re-check the queue at least once a
		// minute.
		this(provider,ctx,condition,1,5000,10000,Duration.ofMinutes(1));
	}

	public SaLogThreadedConsumer(@NonNull SaLoggerProvider provider,
								 @NonNull ActorContext ctx,
								 @NonNull LoggableCondition condition,
								 int targetBlockSize,
								 int maxBlockSize,
								 int maxMessages,
								 @NonNull Duration targetTime) {
		this.ctx = ctx;
		this.condition = condition;
		logger = LogSystem.getSystemLogger(getClass());
		this.targetBlockSize = targetBlockSize;
		this.maxBlockSize = maxBlockSize;
		this.maxMessages = maxMessages;
		this.targetTime = targetTime;
		this.thread = new Thread(provider.threadGroup(),new Runnable() {
			@Override
			public void run() {
				try {
					handleOpen();
					// Shadows the field; the loop ends only when process() reports the queue empty
					// after done was set.
					boolean done = false;
					try {
						while (!done)
							done = process();
						logger.log(Level.INFO,"Done with processing");
					} finally {
						// Set in finally so consume drops new messages once the worker stops, even
						// after a failure.
						SaLogThreadedConsumer.this.done = true;
						handleClose();
						isClosed = true;
					}
				} catch (Exception e) {
					SaLogThreadedConsumer.this.done = true;
					logger.log(ctx,Level.INFO,"Fatal error processing messages: $[#1]",e);
				}
			}
		}, getClass().getSimpleName());
		this.thread.setDaemon(true);
		this.thread.start();
	}

	/**
	 * Method called in the execution thread used to open access
	 * to a new log or set of logs.
	 */
	protected void handleOpen() throws Exception {}

	/**
	 * Method called in the execution thread used to close access
	 * to the log or set of logs.
	 */
	protected void handleClose() throws Exception {}

	/**
	 * Method called after some messages have been dropped,
	 * before the next block of messages is handled.
	 */
	protected void handleOverflow() throws Exception {}

	/**
	 * Implement the handling of messages by writing them to a
	 * shared log or set of logs.
	 */
	protected abstract void handleMessages(@NonNull Iterable<SaLogMessage> messages,int size) throws Exception;


	@Override
	public final void close() {
		// Set and notify under the monitor so a worker inside wait() cannot miss the wakeup.
		synchronized (monitor) {
			this.done = true;
			this.monitor.notifyAll();
		}
		try {
			// Waits up to 30 seconds for the worker to drain and close; anything still queued
			// after that is discarded.
			this.thread.join(30000);
			synchronized (monitor) {
				while (this.messages.poll() != null)
					this.size.decrementAndGet();
			}
		} catch (InterruptedException e) {
			logger.log(ctx,Level.INFO,"Unable to join execution thread due to $[#1]",e);
		}
		logger.log(Level.INFO,"Closed");
	}

	private final boolean process() {
		@NonNull ArrayList<SaLogMessage> toProcess;
		synchronized (monitor) {
			try {
				while (size.intValue() == 0
						&& !done) {
					// The timeout flushes partial blocks below targetBlockSize; an overflow wakeup
					// with nothing queued just waits again.
					monitor.wait(targetTime.toMillis());
				}
				// Only empty here once done is set, so queued messages are still drained after
				// close.
				if (messages.isEmpty())
					return done;
				// With 7000 queued and maxBlockSize 5000, this takes 5000 now and 2000 on the next
				// call.
				int processCount = Math.min(maxBlockSize, size.intValue());
				toProcess = new ArrayList<>(processCount);
				for (int count = 0; count < processCount; ++count)
					toProcess.add(messages.remove());
				size.addAndGet(-processCount);
			} catch (InterruptedException e) {
				// Returning false makes the next call drain what remains and then stop.
				done = true;
				return false;
			}
		}
		// Runs outside the monitor so logging threads are not blocked by slow writes.
		try {
			if (overflow) {
				handleOverflow();
				overflow = false;
			}
			handleMessages(toProcess,toProcess.size());
		} catch (Exception e) {
			// The failed block is lost, but the worker keeps running.
			logger.log(ctx,Level.INFO,"Message processing failure causing message loss $[#1]",e);
		}
		return false;
	}

	/**
	 * Override for logging of internal behaviors.
	 */
	protected void log(String message,Object... data) { }

	@Override
	public final void consume(@NonNull SaLogMessage msg) {
		if (!condition.isLoggable(ctx, msg.level, msg.source))
			return;
		if (done)
			return;
		// At the cap the message is dropped; the flag makes the worker call handleOverflow before
		// its next block.
		if (this.size.get() >= maxMessages) {
			synchronized (monitor) {
				overflow = true;
				monitor.notifyAll();
			}
		} else {
			messages.add(msg);
			int size = this.size.incrementAndGet();
			// Below the target, the worker picks messages up on its targetTime timeout instead.
			if (size >= targetBlockSize) {
				synchronized (monitor) {
					monitor.notifyAll();
				}
			}
		}

	}
}
