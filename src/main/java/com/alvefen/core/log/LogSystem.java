/*
 * Contract for the service that hands out loggers and sets log conditions. The active instance is
 * read from an actor context's properties under a fixed key, and any failure becomes an
 * IllegalStateException. The static getSystemLogger(Class) skips that lookup and builds a logger
 * directly on the default SystemLoggerProvider, using the condition LoggableCondition.all.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.systemlogger.SystemLoggerProvider;
import com.alvefen.core.property.PropertyKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface LogSystem extends Typed<EntityWrapperType<? extends LogSystem>> {

	@NonNull Type<LogSystem> type = SimpleJavaType.builder(LogSystem.class).register();
	
	PropertyKey<LogSystem> propertyKey = new PropertyKey.PropertyKeyImpl<>(new MultiPartName("Core", "systems", "log"), type);

	static @NonNull LogSystem getSystem(@NonNull ActorContext ctx) {
		try {
			return ctx.properties().getProperty(ctx, propertyKey);
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot fetch "+propertyKey, ex);
		}
	}

	void setLogCondition(@NonNull ActorContext ctx, @NonNull MultiPartName key, @NonNull LoggableCondition condition);

	@NonNull Logger getLogger(@NonNull Class<?> type);
	@NonNull Logger getLogger(@NonNull Type<?> type);
	@NonNull Logger getLogger(@NonNull MultiPartName name);

	@NonNull Logger getSystemLogger(@NonNull Type<?> type);

	/**
	 * Needs no ActorContext; the class's name is passed as both name arguments to spi.
	 */
	static @NonNull Logger getSystemLogger(@NonNull Class<?> type) {
		@NonNull MultiPartName name = MultiPartName.valueOf(type);
		return new LoggerImpl(SystemLoggerProvider.singleton.spi(name, name, LoggableCondition.all));
	}
}
