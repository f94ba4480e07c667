/*
 * Abstract log-system configuration that accepts only an SaLogSystem. config() checks the system's
 * type, passes the cast system to the subclass's configSaLogging, and throws a runtime exception
 * naming the system for any other kind. The other methods are thin helpers that subclasses call to
 * set the message factory, read the thread group or register a consumer on that system.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.log.salogger.SaLogMessageFactory;
import com.alvefen.core.log.salogger.SaLoggerProvider;
import com.alvefen.core.system.ActorContext;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class InternalSettingsConfig extends EntityWrapper implements LogSystemConfig {

	protected InternalSettingsConfig(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
	}

	protected abstract void configSaLogging(@NonNull ActorContext ctx, @NonNull SaLogSystem logSystem);

	@Override
	public final void config(@NonNull ActorContext ctx, @NonNull LogSystem logSystem) {
		if (logSystem instanceof SaLogSystem) {
			configSaLogging(ctx, (SaLogSystem)logSystem);
			return;
		}
		// The error code starts with the runtime subclass name, so each subclass reports its own
		// code.
		throw new SaExceptionBuilder(getClass().getSimpleName()+".logSystem.notSupported", "Support only for SA log systems, not $[logSystem]")
			.add("logSystem", logSystem)
			.toRuntimeException();
	}

	protected void setMessageFactory(@NonNull SaLogSystem logSystem, @NonNull ActorContext ctx, @NonNull SaLogMessageFactory messageFactory) {
		logSystem.setMessageFactory(messageFactory);
	}

	@NonNull ThreadGroup threadGroup(@NonNull SaLogSystem logSystem, @NonNull ActorContext ctx) {
		return logSystem.threadGroup();
	}

	public void registerConsumer(@NonNull SaLogSystem logSystem, @NonNull ActorContext ctx, SaLoggerProvider.@NonNull CreateLogMessageConsumer consumerRef) {
		logSystem.registerConsumer(consumerRef);
	}

}
