/*
 * Built-in system use cases; each constant registers itself with SystemUseCase as it is created
 * and stays disabled until enable is called. Each is named sacore.system.usecase followed by the
 * constant name, and its type converts through that name as a string.
 */
package com.alvefen.core.lang;

import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

public enum StandardSystemUseCase implements SystemUseCase, Typed<StandardSystemUseCase> {
	codeGen,
	uniTest,
	integrationTest
	;
	
	public final static @NonNull EnumType<StandardSystemUseCase> type =
		EnumType.forEnumClass(StandardSystemUseCase.class)
			.converter(Enum::name, JavaTypes.string);
	
	
	private final @NonNull MultiPartName name;
	/**
	 * No method here resets enabled once enable has set it.
	 */
	private boolean enabled = false;
	
	
	private StandardSystemUseCase() {
		this.name = new MultiPartName("sacore","system","usecase",name());
		SystemUseCase.registerUseCase(this);
	}
	
	@Override
	public @NonNull EnumType<StandardSystemUseCase> type() {
		return type;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	
	@Override
	public void enable() {
		enabled = true;
	}
	
	@Override
	public @NonNull MultiPartName useCaseName() {
		return name;
	}
}
