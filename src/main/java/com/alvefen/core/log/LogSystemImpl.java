/*
 * Default log-system service built on java.util.logging. The constructor reads the optional name
 * and builds a separate context with system and admin log roles. It then sets the JUL
 * SimpleFormatter format from the model unless that system property is already set, runs each
 * configured LogSystemConfig against this instance, and finally applies the level entries. Levels
 * and MinLogLevelCondition changes go to JUL loggers held in configuredLoggers, while the
 * getLogger methods delegate to SystemLoggerRegistry. start and close do nothing. main is a small
 * demo that logs at several levels.
 */
package com.alvefen.core.log;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemServiceBase;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogSystemImpl extends SystemServiceBase implements Debuggable, LogSystem {

	@ClassType
	public static final @NonNull EntityWrapperType<LogSystemImpl> type = new EntityWrapperType<>(LogSystemImpl.class, LogSystemModel.entityType, LogSystemImpl::new, LogSystem.type)
			.builder()
			.register();

	/**
	 * Passed to each config, so configs run with system and admin log roles instead of the
	 * caller's.
	 */
	private final @NonNull ActorContext logCtx;
	private final @Nullable String name;
	// JUL keeps loggers only weakly; these references keep configured levels in place.
	private final @NonNull Map<String, java.util.logging.Logger> configuredLoggers = new ConcurrentHashMap<>();
	
	private LogSystemImpl(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
		name = getAttribute(LogSystemModel.name).tryGetValidValue(ctx);

		logCtx = ctx.contextFactory()
			.setTypeSystem(type.typeSystem())
			.addCredentials(new LogSystemCredentials(LogSystemCredentials.LogSystemRole.system, LogSystemCredentials.LogSystemRole.admin))
			.newActorContext();

		// A format already set as a system property wins over the model's format; the value must
		// be in place before SimpleFormatter reads it.
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			String format = getAttribute(LogSystemModel.format).tryGetValidValue(ctx);
			if (format != null) {
				System.setProperty("java.util.logging.SimpleFormatter.format", format);
			}
		}
		{
			// Configs run before the level entries below, so explicit levels are applied last.
			@Nullable List<LogSystemConfig> configs = getAttribute(LogSystemModel.config).tryGetValidValue(ctx);
			if (configs != null){
				for (LogSystemConfig config: configs) {
					config.config(logCtx, this);
				}
			}
		}
		{
			// One entry can hold several comma-separated name=level pairs; for example
			// "com.x=FINE,org.y=WARNING" gives setupLevel("com.x","FINE") and then
			// setupLevel("org.y","WARNING").
			@Nullable String[] levels = getAttribute(LogSystemModel.levels).tryGetValidValue(ctx);
			if (levels != null) {
				for (@Nullable String value: levels) {
					if (value != null) {
						for (@NonNull String part: value.split(",")) {
							int n = part.indexOf('=');
							// The n>0 check skips parts with no '=' (n is -1) and parts with an
							// empty name such as "=FINE" (n is 0). Everything after the first '='
							// is taken as the level, so "a=b=c" asks for level "b=c".
							if (n>0) {
								setupLevel(part.substring(0, n), part.substring(n+1));
							}
						}
					}
				}
			}
		}
	}

	protected void setupLevel(@NonNull String key, @NonNull String value) {
		// The level is parsed before the logger is touched, so a bad level name fails without
		// storing anything. setLevel takes this Level directly, so it is a
		// java.util.logging.Level.
		@NonNull Level level = Level.valueOf(value);
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(key);
		configuredLoggers.put(key, logger);
		logger.setLevel(level);
	}

	@Override
	public @NonNull EntityWrapperType<? extends LogSystemImpl> type() {
		return type;
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(entity.multiPartName().shortName())
				.append("name", name)
				.append(System.identityHashCode(entity))
				.toString();
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1]", toString());
		// try-with-resources closes the indented child writer, ending the indentation before out
		// is used again.
		try (FormattedText.FormattedTextWriter child = out.start(IndentedText.format)) {
			entity.debug(ctx, child, level);
		}
	}

	/**
	 * Nothing to start or stop: all setup happens in the constructor, and the levels stay on the
	 * JUL loggers.
	 */
	@Override
	protected void start() {
	}

	@Override
	protected void close() {
	}

	@Override
	protected boolean isActive() {
		return true;
	}

	@Override
	public void setLogCondition(@NonNull ActorContext ctx, @NonNull MultiPartName key,
			@NonNull LoggableCondition condition) {
		if (condition instanceof LoggableCondition.MinLogLevelCondition) {
			// The name parts are joined with dots to form the JUL logger name, and the logger's
			// own name is used as the map key, the same form of key that setupLevel uses.
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger(key.toString("."));
			configuredLoggers.put(logger.getName(), logger);
			logger.setLevel(((LoggableCondition.MinLogLevelCondition) condition).minLevel());
			return;
		}
		// Only a minimum level can be mapped onto a JUL logger here; any other condition raises a
		// runtime exception that carries the condition.
		throw new SaExceptionBuilder(new MultiPartName("JavaLogSysem", "condition", "notSupported"),
				"MinLogLevelCondition is the only supported condition")
			.add("condition", condition)
			.toRuntimeException();
	}

	@Override
	public @NonNull Logger getLogger(@NonNull Class<?> type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

	@Override
	public @NonNull Logger getLogger(@NonNull Type<?> type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

	@Override
	public @NonNull Logger getLogger(@NonNull MultiPartName type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}

	@Override
	public @NonNull Logger getSystemLogger(@NonNull Type<?> type) {
		return SystemLoggerRegistry.singleton.getLogger(type);
	}



	public static void main(@NonNull String @NonNull[] args) throws Exception {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			Logger w1 = Logger.valueOf(BigDecimal.class);
			w1.log(ctx, Level.INFO, "w1 open @ $[#1]", w1.toString());

			Logger w2 = Logger.valueOf(BigInteger.class);
			w2.log(ctx, Level.INFO, "w2 open @ $[#1]", w2.toString());

			// w1 and w3 are made from the same class, so their printed identities can be compared.
			Logger w3 = Logger.valueOf(BigDecimal.class);
			w3.log(ctx, Level.INFO, "w3 open @ $[#1]", w3.toString());

			try (FormattedText.FormattedTextWriter out = w2.writer(ctx, Level.INFO, FormattedText.format)) {
				out.printfln("Here I am");
				ctx.system().debug(ctx, out, Level.INFO);
			}
			w1.log(ctx, Level.INFO, ctx.system(), Level.INFO);

			// Whether the FINE and FINEST lines appear depends on the levels configured for these
			// loggers.
			w1.log(ctx, Level.FINE, "This is a $[#1] message", "fine");
			w1.log(ctx, Level.FINEST, "Should be hidden");
			w1.log(ctx, Level.FINE, "This is a $[#1] message", "fine");
			w1.log(ctx, Level.WARNING, "This is a $[#1] message", "warning");
			w1.log(ctx, Level.SEVERE, "This is a $[#1] message", "severe");
			w2.log(ctx, Level.FINE, "This is a $[#1] message", "fine");
			w1.log(ctx, Level.INFO, "Here is the last log message\nWith two lines");
			w2.log(ctx, Level.INFO, "Here is the last log message");

		} catch (Throwable t) {
			//noinspection CallToPrintStackTrace
			t.printStackTrace();
		}
	}
}
