/*
 * Binds a LoggerSpi to a SaLoggerProvider. Every call reaching doLog is forwarded unchanged,
 * together with this logger's source name, to the provider's add method, which passes it on to the
 * consumers.
 */
package com.alvefen.core.log.salogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.LoggerSpi;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SaLoggerSpi extends LoggerSpi {

	private final @NonNull SaLoggerProvider provider;

	SaLoggerSpi(@NonNull SaLoggerProvider provider,@NonNull LoggerSpi clone) {
		super(clone);
		this.provider = provider;
	}

	SaLoggerSpi(@NonNull SaLoggerProvider provider,
				@NonNull MultiPartName source,
				@NonNull MultiPartName root,
				@NonNull LoggableCondition logCheck) {
		super(source,root,logCheck);
		this.provider = provider;
	}

	@Override
	public void doLog(@NonNull Instant when,
					  @Nullable ActorContext who,
					  @NonNull Level level,
					  @NonNull String message,
					  @Nullable Object @NonNull [] data) {
		// No filtering or formatting happens here; the provider builds the value map and the
		// message.
		provider.add(when,who,source,level,message,data);
	}
}
