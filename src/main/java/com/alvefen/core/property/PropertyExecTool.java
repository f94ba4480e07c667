/*
 * Runs an external command whose arguments are the option keys, in the map's iteration order. It
 * returns the command's standard output decoded as UTF-8 and trimmed. Option values and the
 * property reader are not used. A non-zero exit, an interruption or any exception yields null, and
 * the process's error output goes to this JVM's standard error.
 */
package com.alvefen.core.property;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.IoUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PropertyExecTool
implements PropertyValueTool {

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName();
	}
	
	@Override
	public @Nullable Object getValue(@NonNull ActorContext ctx, @NonNull PropertyReader propertyReader,
			@NonNull Map<@NonNull String, @Nullable Object> options) {
		try {
			@NonNull List<@NonNull String> args = new LinkedList<>();
			for (Map.@NonNull Entry<@NonNull String, @Nullable Object> entry:options.entrySet())
				args.add(entry.getKey());
			
			Process proc = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Drain the output before waiting so a full pipe can't block the process
			byte[] data = IoUtil.readFully(proc.getInputStream());
			int rc = proc.waitFor();
			if (rc != 0)
				return null;

			return new String(data, CommonUtil.utf8).trim();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption after the null
			// return.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

}
