/*
 * Pluggable configuration step for a log system: each implementation applies its settings through
 * config, given a context and the log system, and the interface registers itself as a simple Java
 * type.
 */
package com.alvefen.core.log;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface LogSystemConfig extends Typed<Type<? extends LogSystemConfig>> {

	@NonNull Type<LogSystemConfig> type = SimpleJavaType.builder(LogSystemConfig.class).register();

	void config(@NonNull ActorContext ctx, @NonNull LogSystem logSystem);
}
