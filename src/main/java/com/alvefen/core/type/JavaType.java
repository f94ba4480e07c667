/*
 * Represents a Java class, optionally with type parameters, as a Type keyed by a JavaTypeKey.
 * forClass looks up the type for a class and parameter list in TypeSystem.defaultTypeSystem, or
 * else creates it, adds it, and registers it there when it has no parameters. The overridden
 * setters call the base and return this typed as JavaType, so static catalogs can chain them.
 * process records class traits as flag bits, and the codeGen methods render the class and its
 * parameters, recursively, as imports and source type text.
 */
package com.alvefen.core.type;

import com.alvefen.core.entity.TypeBuilder;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.Reusable;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.text.writer.code.CodeGenReference;
import com.alvefen.core.type.converter.TypeConverter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class JavaType<@NonNull JT> extends Type<JT> {

	protected JavaType(@NonNull JavaTypeKey<JT> typeKey) {
		super(typeKey);
	}

	@Override
	public @NonNull JavaTypeKey<JT> typeKey() {
		return (JavaTypeKey<JT>) typeKey;
	}

	public @NonNull Class<JT> javaClass() {
		return typeKey().javaClass();
	}

	public @NonNull List<? extends @NonNull Type<?>> parameters() {
		return typeKey().parameters();
	}

	@Override
	public @NonNull JavaType<JT> setNoArgConstructor(@NonNull Invoker<JT> constructor) {
		super.setNoArgConstructor(constructor);
		return this;
	}

	@Override
	public @NonNull JavaType<JT> setSingleton(@NonNull Invoker<JT> constructor) {
		super.setSingleton(constructor);
		return this;
	}

	@Override
	public @NonNull JavaType<JT> addKey(@NonNull Object key) {
		super.addKey(key);
		return this;
	}

	@Override
	public <O> @NonNull JavaType<JT> convertsTo(@NonNull Type<O> to, @NonNull TypeConverter<JT, O> converter) {
		super.convertsTo(to, converter);
		return this;
	}

	@Override
	public <O> @NonNull JavaType<JT> convertsFrom(@NonNull Type<O> from, @NonNull TypeConverter<O, JT> converter) {
		super.convertsFrom(from, converter);
		return this;
	}

	/**
	 * Null is never an instance; otherwise Class.isInstance decides, so instances of subclasses
	 * also match.
	 */
	@Override
	public boolean isInstance(@Nullable Object obj) {
		if (obj != null)
			return typeKey().javaClass().isInstance(obj);
		return false;
	}

	/**
	 * Class.cast throws ClassCastException when obj is not an instance of the class.
	 */
	@Override
	public @NonNull JT cast(@NonNull Object obj) {
		return typeKey().javaClass().cast(obj);
	}

	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		process(typeSystem, javaClass());
	}

	private final @NonNull String toString(@NonNull Method method) {
		return javaClass().getSimpleName() + "." + method.getName();
	}

	private void process(@NonNull TypeSystem typeSystem, @NonNull Class<JT> clazz) {
		// 2 marks a final class, 4 a reusable one
		if (Modifier.isFinal(clazz.getModifiers()))
			flags |= 2;
		if (Reusable.class.isAssignableFrom(clazz))
			flags |= 4;
		if (codeReference == null)
			CodeGenReference.processReferences(clazz);
	}

	public static <T> @NonNull JavaType<T> forClass(@NonNull Class<? super T> rawJavaType) {
		// The empty list makes this the unparameterized type, the only kind that registerTypeKeys
		// maps to the raw class.
		return forClass(rawJavaType, Collections.emptyList());
	}

	public static <T> @NonNull JavaType<T> forClass(@NonNull Class<?> rawJavaType,
		@NonNull Type<?> @NonNull ... parameters) {
		return forClass(rawJavaType, Arrays.asList(parameters));
	}

	/**
	 * Lookup precedes the enum check, so an enum type already in the type system is returned and
	 * only creating a new one throws. Keys match by class and rendered string, so equal parameter
	 * lists give back the same instance.
	 */
	@SuppressWarnings("unchecked")
	public static <T> @NonNull JavaType<T> forClass(@NonNull Class<?> rawJavaType,
		@NonNull List<@NonNull Type<?>> parameters) {
		TypeSystem typeSystem = TypeSystem.defaultTypeSystem;
		JavaTypeKey<T> typeKey = new JavaTypeKey<>((Class<T>) rawJavaType, parameters);
		var existingJavaType = (JavaType<T>) typeSystem.tryGetType(typeKey);
		if (existingJavaType != null)
			return existingJavaType;
		if (Enum.class.isAssignableFrom(rawJavaType))
			throw new IllegalStateException("Use EnumType.forEnumClass");
		var javaType = new JavaType<T>(typeKey);
		typeSystem.addType(javaType);
		if (parameters.isEmpty())
			typeSystem.registerTypeKeys(javaType, rawJavaType);
		return javaType;
	}

	/**
	 * Imports the class, then recurses into each parameter so that classes inside type arguments
	 * are imported too.
	 */
	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		ctx.addImport(javaClass());
		var parameters = parameters();
		if (!parameters.isEmpty()) {
			for (var p : parameters)
				p.codeGenWriteImports(ctx);
		}
	}

	/**
	 * Bit 32 of usage selects the full name over the simple name, with '$' turned into '.', so
	 * java.util.Map$Entry becomes java.util.Map.Entry. Brackets follow unless bits 1 and 2 are
	 * both set, and arguments go inside only when bit 2 is set, each rendered with the same usage.
	 * For Map with String and Integer: usage 2 gives Map<String,Integer>, 0 gives Map<>, 3 gives
	 * Map.
	 */
	@Override
	public @NonNull String codeGenTypeString(int usage) {
		StringBuilder sb = new StringBuilder();
		if (IntFlags.areAnyFlagsClear(usage, 32))
			sb.append(javaClass().getSimpleName().replaceAll("\\$", "."));
		else
			sb.append(javaClass().getName().replaceAll("\\$", "."));
		if (IntFlags.areAnyFlagsClear(usage, 3)) {
			var parameters = parameters();
			if (!parameters.isEmpty()) {
				sb.append('<');
				boolean first = true;
				if (IntFlags.areAnyFlagsSet(usage, 2))
					for (var p : parameters) {
						if (!first)
							sb.append(',');
						sb.append(p.codeGenTypeString(usage));
						first = false;
					}
				sb.append('>');
			}
		}
		return sb.toString();
	}

	@Override
	public @NonNull JavaType<JT> include(@NonNull TypeBuilder builder) {
		super.include(builder);
		return this;
	}
}
