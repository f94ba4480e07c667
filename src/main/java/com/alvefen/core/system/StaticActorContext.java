/*
 * Provides one shared actor context for code that has no actor of its own, named SaCore.static,
 * with the null property and credential sets, the static resource set and an empty use-case set.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.CtxUseCase;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.system.credential.CredentialSet;
import com.alvefen.core.system.property.PropertySet;
import com.alvefen.core.system.resource.ResourceSet;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.SingletonSupplier;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class StaticActorContext
		extends ActorContext {

	private StaticActorContext() {
		// Calls SaSystem.system(), so creating this singleton also starts the system.
		super(SaSystem.system(), new MultiPartName("SaCore","static"),
				PropertySet.nullAttributeSet, ResourceSet.staticResourceSet,
				CredentialSet.nullCredentialSet, 
				new OrdinalSet<CtxUseCase>(new MultiPartName("sacore", "system","static", "actor", "usecases"), 0));
	}

	
	public static final @NonNull SingletonSupplier<StaticActorContext> singleton =
			new SingletonSupplier<>(StaticActorContext::new);
	public static final @NonNull JavaType<StaticActorContext> type =
			JavaType.forClass(StaticActorContext.class)
					.setSingleton((c,a)->StaticActorContext.singleton.get())
			;
	
	@Override
	public @NonNull JavaType<StaticActorContext> type() {
		return type;
	}
	
}
