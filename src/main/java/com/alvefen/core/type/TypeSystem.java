package com.alvefen.core.type;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.code.CodeGenReference;
import com.alvefen.core.type.converter.TypeConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Registry of types: any key object -> type, Java class -> type, and the processing pass run at
 * start-up. A key or class keeps its first registration. A type system may have a parent that is
 * asked when a key is not found here.
 */
public class TypeSystem {
	/**
	 * Its initialiser must not touch JavaTypes/Types/JavaType: they register into it while they
	 * initialise.
	 */
	public static final @NonNull TypeSystem defaultTypeSystem = new TypeSystem(null);

	private final @Nullable TypeSystem parent;
	private final @NonNull Map<Object, Type<?>> byKey = new HashMap<>();
	private final @NonNull Map<Class<?>, Type<?>> byClass = new HashMap<>();
	/** Every plain type per Java class, in registration order (JavaTypes.string and Types.string). */
	private final @NonNull Map<Class<?>, List<Type<?>>> allByClass = new HashMap<>();
	private final @NonNull LinkedHashSet<Type<?>> types = new LinkedHashSet<>();
	private final @NonNull List<TypeCatalog> catalogs = new ArrayList<>();
	private boolean processed;

	public TypeSystem(@Nullable TypeSystem parent) {
		this.parent = parent;
	}

	// ---- registration
	/** Adds the type; it is processed by the next process() or processCatalog(), not here (EntityType adds itself before it is complete). */
	public synchronized void addType(@NonNull Type<?> type) {
		if (types.add(type)) {
			byKey.putIfAbsent(type.typeKey(), type);
			Class<?> c = type.javaClass();
			if (Type.isPlain(type) && (c != Object.class || type.typeKey().typeName().shortName().equals("Object"))) {
				byClass.putIfAbsent(c, type);
				allByClass.computeIfAbsent(c, k -> new ArrayList<>()).add(type);
			}
		}
	}

	public synchronized void registerTypeKeys(@NonNull Type<?> type, @NonNull Object @NonNull ... keys) {
		for (Object key : keys) {
			byKey.putIfAbsent(key, type);
			if (key instanceof Class<?> c)
				byClass.putIfAbsent(c, type);
		}
	}

	public synchronized @Nullable Type<?> tryGetType(@NonNull Object key) {
		@Nullable Type<?> t = byKey.get(key);
		if (t == null && key instanceof Class<?> c)
			t = byClass.get(c);
		if (t == null && parent != null)
			t = parent.tryGetType(key);
		return t;
	}

	/** Processes every type not processed yet, including those added while processing. */
	public void process() {
		synchronized (this) {
			processed = true;
		}
		int done = 0;
		while (true) {
			List<Type<?>> snapshot;
			synchronized (this) {
				if (done >= types.size())
					return;
				snapshot = new ArrayList<>(types);
			}
			for (Type<?> t : snapshot.subList(done, snapshot.size()))
				t.processOnce(this);
			done = snapshot.size();
		}
	}

	/** Runs the catalog's doInit once and adds its types; after process() they are processed at once. */
	public void processCatalog(@NonNull TypeCatalog catalog) {
		synchronized (this) {
			if (!catalogs.contains(catalog))
				catalogs.add(catalog);
		}
		catalog.init();
		// The catalog's public static type fields become the code references of its types.
		CodeGenReference.processReferences(catalog.getClass());
		for (Type<?> t : catalog)
			addType(t);
		boolean late;
		synchronized (this) {
			late = processed;
		}
		if (late)
			process();
	}

	public @NonNull List<TypeCatalog> catalogs() {
		return Collections.unmodifiableList(catalogs);
	}

	// ---- generation B names for the same map
	public @Nullable Type<?> tryTypeWithKey(@NonNull Object key) {
		return tryGetType(key);
	}

	public @NonNull Type<?> typeWithKey(@NonNull Object key) {
		@Nullable Type<?> t = tryTypeWithKey(key);
		if (t == null)
			throw new com.alvefen.core.lang.NoSuchElementException("TypeSystem", key);
		return t;
	}

	public @Nullable Type<?> tryFindType(@NonNull Object key) {
		return tryTypeWithKey(key);
	}

	// ---- value -> type
	/** A Typed value's own type, else the type registered for its class, a super class or an interface; null for null. */
	@SuppressWarnings("unchecked")
	public <T> @Nullable Type<T> tryTypeOf(@Nullable T value) {
		if (value == null)
			return null;
		if (value instanceof Typed<?> typed)
			return (Type<T>) typed.type();
		if (value instanceof Type<?> type)
			return (Type<T>) TypeOf.type(type);
		return (Type<T>) tryTypeOfClass(value.getClass());
	}

	/** As tryTypeOf; a class nobody registered gets its JavaType (EnumType for an enum). */
	@SuppressWarnings("unchecked")
	public <T> @NonNull Type<T> typeOf(@NonNull T value) {
		@Nullable Type<T> t = tryTypeOf(value);
		if (t != null)
			return t;
		return (Type<T>) typeOfClass(value.getClass());
	}

	/** The type of the class, else of its nearest super class, else of an interface it implements, else Object's. */
	public synchronized @Nullable Type<?> tryTypeOfClass(@NonNull Class<?> clazz) {
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			@Nullable Type<?> t = byClass.get(c);
			if (t != null)
				return t;
		}
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			@Nullable Type<?> t = tryTypeOfInterfaces(c);
			if (t != null)
				return t;
		}
		@Nullable Type<?> t = byClass.get(Object.class);
		if (t == null && parent != null)
			t = parent.tryTypeOfClass(clazz);
		return t;
	}

	private @Nullable Type<?> tryTypeOfInterfaces(@NonNull Class<?> clazz) {
		for (Class<?> i : clazz.getInterfaces()) {
			@Nullable Type<?> t = byClass.get(i);
			if (t == null)
				t = tryTypeOfInterfaces(i);
			if (t != null)
				return t;
		}
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public @NonNull Type<?> typeOfClass(@NonNull Class<?> clazz) {
		@Nullable Type<?> t = tryGetType(clazz);
		if (t != null)
			return t;
		if (clazz.isEnum())
			return EnumType.forEnumClass((Class) clazz);
		return JavaType.forClass(clazz);
	}

	/** The plain types registered for exactly this class, first registration first. */
	synchronized @NonNull List<Type<?>> typesOfClass(@NonNull Class<?> clazz) {
		@Nullable List<Type<?>> l = allByClass.get(clazz);
		return l == null ? List.of() : List.copyOf(l);
	}

	// ---- conversion
	/** Stores a generation-B converter (c,k,v) as a TypeConverter of the target type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	<F, T> void addConverter(@NonNull Type<F> from, @NonNull Type<T> to, Type.@NonNull ValueConverter<?, ?> converter) {
		Type.ConverterKey<F, T> key = new Type.ConverterKey<>() {
			@Override
			public @NonNull Type<F> from() {
				return from;
			}

			@Override
			public @NonNull Type<T> to() {
				return to;
			}

			@Override
			public String toString() {
				return from + "->" + to;
			}
		};
		Type.ValueConverter raw = converter;
		TypeConverter<F, T> tc = (ctx, v) -> {
			try {
				return (T) raw.convert(ctx, key, v);
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new TypeConversionException(from, to, v, e);
			}
		};
		to.convertsFrom(from, tc);
	}

	public static <S, T> @NonNull T convert(@NonNull ActorContext ctx, @NonNull Type<S> fromType, @NonNull S value, @NonNull Type<T> toType) {
		return toType.convert(ctx, fromType, value);
	}
}
