/*
 * Fans each log call out to a set of registered consumers. Loggers from spi forward calls to the
 * package-private add methods. These build one value map with the current message factory, wrap it
 * in a single SaLogMessage and pass that same instance to every consumer in the order the
 * consumers were added. Each consumer is created with this provider and its context, and close
 * closes every one of them.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.LoggerProvider;
import com.alvefen.core.log.LoggerSpi;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.io.Closeable;
import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaLoggerProvider implements LoggerProvider, Closeable {
	/**
	 * The context passed to consumers when they are created.
	 */
	final @NonNull ActorContext logSysCtx;

	/**
	 * Can be replaced through setMessageFactory; each add reads this field when it runs, so a new
	 * factory applies only to messages logged after the change.
	 */
	private @NonNull SaLogMessageFactory messageFactory = SaLogMessageFactory.defaultFactory;

	/**
	 * Threaded consumers start their worker threads in this group, which they get through
	 * threadGroup().
	 */
	final @NonNull ThreadGroup threadGroup = new ThreadGroup("SaLogger");

	/**
	 * A concurrent queue lets addConsumer run while add is iterating; an iteration already in
	 * progress may or may not see a consumer added during it.
	 */
	private final @NonNull ConcurrentLinkedQueue<SaLogMessageConsumer> consumers = new ConcurrentLinkedQueue<>();

	public SaLoggerProvider(@NonNull ActorContext logSysCtx) {
		this.logSysCtx = logSysCtx;
	}

	public void setMessageFactory(@NonNull SaLogMessageFactory messageFactory) {
		this.messageFactory = messageFactory;
	}

	/**
	 * Creates a log message consumer for a provider.
	 *
	 * <p>Called once when the consumer is added to the provider; the
	 * returned consumer receives every message logged through it.</p>
	 */
	@FunctionalInterface
	public interface CreateLogMessageConsumer {

		@Nullable SaLogMessageConsumer create(@NonNull SaLoggerProvider provider,@NonNull ActorContext ctx);
	}

	public void addConsumer(@NonNull CreateLogMessageConsumer consumer) {
		// The factory is called only here, once, with this provider and logSysCtx; what it returns
		// receives every message logged afterwards.
		consumers.add(consumer.create(this, logSysCtx));
	}

	public @NonNull ThreadGroup threadGroup() {
		return threadGroup;
	}

	@Override
	public @NonNull SaLoggerSpi spi(@NonNull MultiPartName source, @NonNull MultiPartName root, @NonNull LoggableCondition logCheck) {
		return new SaLoggerSpi(this,source,root,logCheck);
	}

	@Override
	public @NonNull SaLoggerSpi spi(@NonNull LoggerSpi clone) {
		return new SaLoggerSpi(this,clone);
	}

	void add(@NonNull Instant when,
			 @Nullable ActorContext who,
			 @NonNull MultiPartName source,
			 @NonNull Level level,
			 @NonNull String message,
			 @Nullable Object @NonNull [] data) {
		@NonNull Map<MultiPartName,Object> map = messageFactory.createLogValueMap(when,who,source,level,message,data);
		@NonNull SaLogMessage msg = new SaLogMessage(when,source,level,message,map);
		for (SaLogMessageConsumer consumer : consumers) {
			consumer.consume(msg);
		}
	}


	void add(@NonNull Instant when,
			 @Nullable ActorContext who,
			 @NonNull MultiPartName source,
			 @NonNull Level level,
			 @NonNull String message,
			 @NonNull Map<MultiPartName,Object> data) {
		// Starts from the factory's standard entries built with no positional data; putAll then
		// lets any key in data replace the factory's value for that key, so the returned map must
		// accept puts.
		@NonNull Map<MultiPartName,Object> map = messageFactory.createLogValueMap(when,who,source,level,message, new Object[0]);
		map.putAll(data);
		@NonNull SaLogMessage msg = new SaLogMessage(when,source,level,message,map);
		for (SaLogMessageConsumer consumer : consumers) {
			consumer.consume(msg);
		}
	}

	@Override
	public void close() throws IOException {
		for (SaLogMessageConsumer consumer : consumers) {
			consumer.close();
		}
	}
}
