/*
 * Base for command-line programs launched by naming a subclass as the main class. The inherited
 * main finds that class, builds it through its public no-argument constructor, feeds it the raw
 * arguments and runs it inside try-with-resources. The constructor opens a command-line actor
 * context and registers the shared CliArguments before any argument is added. run wraps handleRun
 * with logging and a failure code, and close shuts the context and then exits with returnCode when
 * one was set.
 */
package com.alvefen.core.system.cli;

import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.lang.reflect.Constructor;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class CommandLineTool implements AutoCloseable {
	
	protected final @NonNull ActorContext ctx;
	protected final @NonNull CliArguments args;
	protected final @NonNull TextPrinter stdout;
	protected final @NonNull Logger logger;
	/**
	 * Null means close leaves the JVM to end normally; set it for an explicit exit status.
	 */
	protected @Nullable Integer returnCode;
	
	public CommandLineTool() {
		this(SaSystem.system());
	}
	
	protected CommandLineTool(@NonNull SaSystem system) {
		ctx=system.newCliCtx(getClass().getSimpleName());
		args = new CliArguments();
		stdout=TextPrinter.stdout(ctx);
		logger = Logger.valueOf(getClass());
		// Needs ctx built first, since setting this key is checked against the context's role.
		ctx.system().setProperty(ctx, CliArguments.key, args);
	}

	public @NonNull String arg(@NonNull String key,@NonNull String defaultValue) {
		// Looks the key up in args with a conversion to string, passing defaultValue as the
		// fallback.
		return args.getValue(ctx, TypedValueKey.withConversion(key, JavaTypes.string), defaultValue);
	}
	
	public <V extends @Nullable Object> @NonNull V arg(@NonNull String key,@NonNull Type<V> valueType, @NonNull V defaultValue) {
		return args.getValue(ctx, TypedValueKey.withConversion(key,valueType), defaultValue);
	}
	
	public final void run() {
		try {
			handleRun();
		} catch (Exception e) {
			logger.log(ctx, Level.EXCEPTION, "Run failed with $[exception]", e);
			// Keeps a code handleRun already chose; otherwise a failure exits with 1.
			if (returnCode==null)
				returnCode=1;
		}
		//Pause briefly before returning.
		try {
			Thread.sleep(250);
		} catch (Exception e) {}
	}
	
	protected abstract void handleRun() throws Exception;

	@Override
	public final void close() {
		ctx.close();
		@Nullable Integer rc = returnCode;
		// With no return code the process is not forced to exit, so non-daemon threads can keep it
		// alive.
		if (rc!=null)
			System.exit(rc);
	}
	
	public static void main(@NonNull String @NonNull [] parms) {
		try {
			// The JVM records the launched main class followed by its arguments, space-separated;
			// the part before the first space names the class to build.
			@Nullable String command = System.getProperty("sun.java.command");
			if (command==null)
				throw new IllegalStateException("Cannot determine class from sun.java.command");
			@NonNull String className = command;
			int sep = className.indexOf(' ');
			if (sep>0)
				className=className.substring(0,sep);
			@NonNull Class<?> clazz = Class.forName(className);
			@NonNull Constructor<?> c = clazz.getConstructor();
			// Closing after run means the exit in close happens only once the context is closed.
			try (CommandLineTool tool = (CommandLineTool)c.newInstance()) {
				tool.args.addArguments(parms);
				tool.run();
			}
		} catch (Exception e) {
			// Any failure to find, build or run the tool is printed and ends the process with
			// status 1.
			try (TextPrinterStream stdout = TextPrinter.stdout()) {
				stdout.printfln("Failed with $[#1]", e);
			}
			System.exit(1);
		}
	}
}
