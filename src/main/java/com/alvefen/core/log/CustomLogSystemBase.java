/*
 * Base for a log-system service that installs its own LoggerProvider in the shared
 * SystemLoggerRegistry. The constructor builds a separate actor context with system and admin log
 * roles, gets the provider from the subclass through initProvider, installs it, and registers
 * close() to run on system exit. close() puts the default SystemLoggerProvider back before the
 * subclass's handleClose runs. The logger lookups and setLogCondition all go straight to the
 * registry.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.systemlogger.SystemLoggerProvider;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemServiceBase;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class CustomLogSystemBase<P extends LoggerProvider> extends SystemServiceBase implements LogSystem {

	private final @NonNull ActorContext logCtx;
	private final @NonNull P provider;

	public CustomLogSystemBase(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
		// type() is abstract and is called here during construction, so a subclass's type() must
		// not depend on the subclass's own fields.
		logCtx = ctx.contextFactory()
				.setTypeSystem(type().typeSystem())
				.addCredentials(new LogSystemCredentials(
						LogSystemCredentials.LogSystemRole.system, 
						LogSystemCredentials.LogSystemRole.admin))
				.newActorContext();

		// The provider gets logCtx, so logCtx has to be built first.
		provider = initProvider(logCtx);
		// Swaps the registry's provider for the whole process; close() restores the default.
		SystemLoggerRegistry.singleton.setProvider(provider);
		ctx.system().closeOnExit(()->close());
	}

	protected abstract @NonNull P initProvider(@NonNull ActorContext ctx);

	@Override
	public abstract @NonNull EntityWrapperType<? extends CustomLogSystemBase<P>> type();

	protected abstract void handleStart();
	protected abstract void handleClose() throws Exception;

	/**
	 * Parses both strings and stores a MinLogLevelCondition for that logger name in the shared
	 * registry.
	 */
	protected void setupLevel(@NonNull String key, @NonNull String value) {
		@NonNull MultiPartName logger = MultiPartName.valueOf(key);
		@NonNull Level level = Level.valueOf(value);


		SystemLoggerRegistry.singleton.setLogLevel(logger, new LoggableCondition.MinLogLevelCondition(level));
	}

	@Override
	protected final void start() {
		handleStart();
	}

	@Override
	protected final void close() throws Exception {
		// Restoring the default first means the registry stops handing out this provider before
		// handleClose runs.
		SystemLoggerRegistry.singleton.setProvider(SystemLoggerProvider.singleton);
		handleClose();
	}

	@Override
	protected boolean isActive() {
		return true;
	}

	@Override
	public void setLogCondition(@NonNull ActorContext ctx, @NonNull MultiPartName key,
			@NonNull LoggableCondition condition) {
		SystemLoggerRegistry.singleton.setLogLevel(key, condition);
	}

	@Override
	public @NonNull LoggerImpl getLogger(@NonNull Class<?> type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

	@Override
	public @NonNull LoggerImpl getLogger(@NonNull Type<?> type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

	@Override
	public @NonNull LoggerImpl getLogger(@NonNull MultiPartName type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

	@Override
	public @NonNull LoggerImpl getSystemLogger(@NonNull Type<?> type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

}
