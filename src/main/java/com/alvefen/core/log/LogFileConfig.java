/*
 * Configuration entity that makes an SA log system write log messages to files. The constructor
 * commits and validates the entity, then caches the directory and file prefix. config() accepts
 * only an SaLogSystem. It creates the directory if it is missing, then registers a factory that
 * builds a SaLogFileConsumer with a JSON or a simple formatter, chosen by the json attribute. The
 * wrapper type is registered against LogSystemConfig.type.
 */
package com.alvefen.core.log;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.log.salogger.SaLogFileConsumer;
import com.alvefen.core.log.salogger.SaLogMessageFormatter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeException;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.StringHelper;

import java.io.File;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LogFileConfig extends EntityWrapper implements LogSystemConfig {

	@ClassType
	public static final @NonNull EntityWrapperType<LogFileConfig> type = new EntityWrapperType<>(LogFileConfig.class, LogFileConfigModel.entityType, LogFileConfig::new, LogSystemConfig.type)
			.builder()
			.register();

	private final @NonNull File directory;
	private final @NonNull String filePrefix;

	private LogFileConfig(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
		NoticeSet notices = new NoticeSet();
		// Validation problems are collected in notices and rethrown as an IllegalStateException,
		// so construction fails rather than yielding a wrapper with invalid attributes.
		commit(ctx, notices);
		try {
			notices.assertOkay(ctx);
		} catch (NoticeException ex) {
			throw new IllegalStateException(ex);
		}
		// Both attributes are marked NotNull in the model, and the validation above has already
		// run.
		directory = getAttribute(LogFileConfigModel.directory).getValidValue(ctx);
		filePrefix = getAttribute(LogFileConfigModel.filePrefix).tryGetValidValue(ctx);
	}

	@Override
	public @NonNull EntityWrapperType<LogFileConfig> type() {
		return type;
	}

	@Override
	public @NonNull String toString() {
		return new StringHelper(entity.multiPartName().shortName())
				.append("dir", directory)
				.append("filePrefix", filePrefix)
				.toString();
	}

	/**
	 * This condition returns true for every level and source, so it lets every message through to
	 * the file consumer.
	 */
	private LoggableCondition condition() {
		return new LoggableCondition() {
			@Override
			public boolean isLoggable(@Nullable ActorContext ctx, @NonNull Level level, @NonNull MultiPartName source) {
				return true;
			}
		};
	}

	private void configSaLogging(@NonNull ActorContext ctx, @NonNull SaLogSystem logSystem) {
		if (!directory.exists()) {
			// mkdirs also creates any missing parent directories.
			directory.mkdirs();
		}
		// Boolean.TRUE.equals treats an absent (null) json value as false, so the simple formatter
		// is the default.
		if (Boolean.TRUE.equals(getAttribute(LogFileConfigModel.json).tryGetValidValue(this.ctx))) {
			// Registers a factory rather than a consumer: each time the lambda is called it builds
			// a new SaLogFileConsumer with a fresh condition and formatter.
			logSystem.registerConsumer((provider,context)->new SaLogFileConsumer(provider, context, directory, filePrefix, condition(), new SaLogMessageFormatter.JsonMsgFormatter()));
		} else {
			logSystem.registerConsumer((provider,context)->new SaLogFileConsumer(provider, context, directory, filePrefix, condition(), new SaLogMessageFormatter.SimpleMsgFormatter()));
		}
	}

	@Override
	public void config(@NonNull ActorContext ctx, @NonNull LogSystem logSystem) {
		if (logSystem instanceof SaLogSystem) {
			configSaLogging(ctx, (SaLogSystem)logSystem);
			return;
		}
		throw new SaExceptionBuilder("FileLogConfig.logSystem.notSupported", "Support only for SA log system, not $[logSystem]")
			.add("logSystem", logSystem)
			.toRuntimeException();
	}

}
