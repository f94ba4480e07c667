/*
 * Declares start and stop operations that each take an actor context, and registers a type for the
 * interface declared through SaSystem's type field.
 */
package com.alvefen.core.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SaSystemSpi {
	@ClassType
	@NonNull
	SimpleJavaType<SaSystemSpi> type = (SimpleJavaType<SaSystemSpi>) SimpleJavaType.builder(SaSystemSpi.class)
			.declaration(SaSystem.class, "type")
			.register();

	void start(@NonNull ActorContext ctx);

	void stop(@NonNull ActorContext ctx);
}
