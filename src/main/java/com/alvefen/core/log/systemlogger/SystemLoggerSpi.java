/*
 * Formats each log call into one line and prints it to standard output. doLog turns the arguments
 * into a value map with the default message factory and uses the static context when no context is
 * given. write then renders a template of the time, level and source entries followed by the
 * message.
 */
package com.alvefen.core.log.systemlogger;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.LoggableCondition;
import com.alvefen.core.log.LoggerSpi;
import com.alvefen.core.log.salogger.SaLogMessageFactory;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SystemLoggerSpi extends LoggerSpi {
	private static final @NonNull DateTimeFormatter shortTime = DateTimeFormatter.ofPattern("HH:mm:ss");

	private final @NonNull SaLogMessageFactory msgFactory = SaLogMessageFactory.defaultFactory;

	SystemLoggerSpi(@NonNull MultiPartName source, @NonNull MultiPartName root, @NonNull LoggableCondition logCheck) {
		super(source, root, logCheck);
	}

	SystemLoggerSpi(@NonNull LoggerSpi clone) {
		super(clone);
	}

	@Override
	public void doLog(@NonNull Instant when,
					  @Nullable ActorContext ctx,
					  @NonNull Level level,
					  @NonNull String message,
					  @Nullable Object @NonNull [] data) {
		@NonNull Map<MultiPartName,Object> dataMap = msgFactory.createLogValueMap(when, ctx, source, level, message, data);
		// The context supplies the properties used while formatting, so a null caller context is
		// replaced by ActorContext.staticContext().
		if (ctx != null)
			write(when, ctx, level, message, dataMap);
		else
			write(when, ActorContext.staticContext(), level, message, dataMap);
	}

	private void write(@NonNull Instant when,
					   @NonNull ActorContext ctx,
					   @NonNull Level level,
					   @NonNull String message,
					   @NonNull Map<MultiPartName, Object> dataMap) {
		// The message is appended to the template, so placeholders inside it are resolved against
		// the same data map; a new FormatString is built on every call.
		@NonNull FormatString fs = new FormatString("$[when] $[level (sf=%-6s)]: [$[source (format=short)]] "+message);
		@NonNull String result = fs.toString(ctx, ctx.properties(), dataMap);
		System.out.println(result);
	}
}
