package com.alvefen.core.type;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.crypto.digest.Digestible;
import com.alvefen.core.entity.code.ClassFileBuilder;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.text.writer.code.CodeGenReference;
import com.alvefen.core.text.writer.code.TypeCodeGenerator;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.converter.TypeConverter;
import com.alvefen.core.type.typedkey.TypedValueKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Root of every type. Serves both generations:
 *  A: key-based types (JavaType, EntityType, AttributeType, TextValueType, IdType, collection types)
 *     built with Type(TypeKey) and configured with addKey/convertsTo/convertsFrom/setNoArgConstructor.
 *  B: class-based types (SimpleJavaType, CoreType, NamedType, EnumType, TypeWithTypeBuilder subclasses)
 *     built with Type(TypeSystem,SystemKey,Class,List) and configured through the inner TypeBuilder.
 */
public class Type<JT> implements TextPrintable, Digestible, TypeCodeGenerator {

	// ---- state shared by both generations
	protected final @NonNull TypeSystem typeSystem;
	protected @Nullable TypeKey<JT> typeKey;              // A (lazy for B)
	protected @Nullable SystemKey systemKey;              // B (derived lazily for A)
	protected final @NonNull Class<JT> javaClass;         // B (Object.class for A unless overridden)
	protected final @NonNull List<Type<? super JT>> compatibleTypes; // B
	protected int flags;                                  // A: 1=processed 2=final 4=reusable 8=singleton
	protected final @NonNull OrdinalSet<TypeFacet<?, ?, ?>> facets;   // A
	protected final @NonNull Map<Type<?>, TypeConverter<?, JT>> converters = new LinkedHashMap<>(); // A: from-type -> converter into this type
	protected @Nullable Invoker<JT> constructor;          // A
	protected @Nullable CodeGenReference codeReference;   // A
	protected final @NonNull Map<Object, Object> facetValues = new LinkedHashMap<>(); // B: facets keyed by their SimpleJavaType
	private boolean processed;
	private boolean facetsProcessed;

	// ---- generation A constructors
	protected Type(@NonNull TypeKey<JT> typeKey) {
		this(typeKey, 4);
	}

	@SuppressWarnings("unchecked")
	protected Type(@NonNull TypeKey<JT> typeKey, int initialFacetCount) {
		this.typeSystem = TypeSystem.defaultTypeSystem;
		this.typeKey = typeKey;
		this.systemKey = null;
		this.javaClass = typeKey instanceof JavaTypeKey<JT> k ? k.javaClass() : (Class<JT>) Object.class;
		this.compatibleTypes = new ArrayList<>();
		this.facets = new OrdinalSet<>(typeKey.typeName(), Math.max(initialFacetCount, 1), 8, Integer.MAX_VALUE);
	}

	// ---- generation B constructors
	protected Type(@NonNull SystemKey systemKey, @NonNull Class<JT> javaClass,
			@NonNull List<? extends Type<? super JT>> compatibleTypes) {
		this(TypeSystem.defaultTypeSystem, systemKey, javaClass, compatibleTypes);
	}

	protected Type(@NonNull TypeSystem typeSystem, @NonNull SystemKey systemKey, @NonNull Class<JT> javaClass,
			@NonNull List<? extends Type<? super JT>> compatibleTypes) {
		this.typeSystem = typeSystem;
		this.systemKey = systemKey;
		this.javaClass = javaClass;
		this.compatibleTypes = new ArrayList<>(compatibleTypes);
		this.facets = new OrdinalSet<>(MultiPartName.fromClass(javaClass), 1, 8, Integer.MAX_VALUE);
	}

	// ---- identity
	public @NonNull TypeSystem typeSystem() { return typeSystem; }

	public @NonNull TypeKey<JT> typeKey() {
		@Nullable TypeKey<JT> key = typeKey;
		if (key == null)
			typeKey = key = TypeKey.valueOf(MultiPartName.fromClass(javaClass));
		return key;
	}

	public @NonNull SystemKey systemKey() {
		@Nullable SystemKey key = systemKey;
		if (key == null)
			systemKey = key = SystemKey.valueOf(com.alvefen.core.key.SystemKeyDomain.saRawKey, Type.class, typeKey().toString());
		return key;
	}

	public @NonNull Class<JT> javaClass() { return javaClass; }

	public @NonNull List<Type<? super JT>> compatibleTypes() { return Collections.unmodifiableList(compatibleTypes); }

	public @NonNull MultiPartName multiPartName() { return typeKey().typeName(); }

	@Override public String toString() { return typeKey().toString(); }

	// ---- registration (A)
	public @NonNull Type<JT> addKey(@NonNull Object key) {
		typeSystem.registerTypeKeys(this, key);
		return this;
	}

	public @NonNull Type<JT> setNoArgConstructor(@NonNull Invoker<JT> constructor) {
		this.constructor = constructor;
		return this;
	}

	public @NonNull Type<JT> setSingleton(@NonNull Invoker<JT> constructor) {
		this.constructor = constructor;
		flags |= 8;
		return this;
	}

	/** Registers converter as the conversion from this type to type to. */
	public <O> @NonNull Type<JT> convertsTo(@NonNull Type<O> to, @NonNull TypeConverter<JT, O> converter) {
		to.converters.put(this, converter);
		return this;
	}

	/** Registers converter as the conversion from type from to this type. */
	public <O> @NonNull Type<JT> convertsFrom(@NonNull Type<O> from, @NonNull TypeConverter<O, JT> converter) {
		converters.put(from, converter);
		return this;
	}

	/** Shadows core.entity.TypeBuilder inside every subclass; JavaType.include overrides this. */
	public @NonNull Type<JT> include(@NonNull TypeBuilder<?, ?> builder) {
		return this;
	}

	public <K> @NonNull TypedValueKey<K, JT> valueKeyFor(@NonNull K key) {
		return TypedValueKey.valueOf(key, this);
	}

	protected void process(@NonNull TypeSystem typeSystem) {
		processFacets(typeSystem);
	}

	/** Runs process once; TypeSystem calls it (subclasses such as EntityType don't hand process on to super). */
	final void processOnce(@NonNull TypeSystem typeSystem) {
		if (processed)
			return;
		processed = true;
		process(typeSystem);
		processFacets(typeSystem);
	}

	final void processFacets(@NonNull TypeSystem typeSystem) {
		if (facetsProcessed)
			return;
		facetsProcessed = true;
		for (TypeFacet<?, ?, ?> facet : facets.toList())
			facet.process(typeSystem);
	}

	// ---- values
	public boolean isInstance(@Nullable Object obj) { return obj != null && javaClass.isInstance(obj); }

	public @NonNull JT cast(@NonNull Object obj) { return javaClass.cast(obj); }

	public @NonNull JT tryClone(@NonNull JT value) { return value; }

	public @NonNull JT instantiate(@NonNull ActorContext ctx) {
		return instantiate(ctx, new Object[0]);
	}

	public @NonNull JT instantiate(@NonNull ActorContext ctx, @Nullable Object @NonNull ... args) {
		@Nullable Invoker<JT> c = constructor;
		if (c == null)
			throw new com.alvefen.core.lang.NotInstantiableException(typeKey());
		return c.invoke(ctx, args);
	}

	public boolean isAssignableFrom(@NonNull Type<?> other) {
		if (other == this)
			return true;
		for (Type<?> t : other.compatibleTypes())
			if (isAssignableFrom(t))
				return true;
		return other.javaClass() != Object.class && javaClass.isAssignableFrom(other.javaClass());
	}

	/** B: true when this type is other or lists it (transitively) as compatible. */
	public boolean instanceOf(@NonNull Type<?> other) { return other.isAssignableFrom(this); }

	/** B: value check against this type. */
	public boolean assignableFrom(@Nullable Object value) { return isInstance(value); }

	// ---- conversion (both)
	/**
	 * The converter from fromType: registered for it, else registered for a type of the same Java class
	 * (JavaTypes and Types both have a String type, an Integer type ...), else for one of fromType's
	 * compatible types, else for a type whose Java class is a super class of fromType's.
	 */
	@SuppressWarnings("unchecked")
	public <FROM> @Nullable TypeConverter<FROM, JT> tryGetConverter(@NonNull Type<FROM> fromType) {
		if (fromType == this)
			return TypeConverter.identityConverter();
		@Nullable TypeConverter<?, JT> c = converters.get(fromType);
		if (c == null && isPlain(fromType))
			c = tryGetClassConverter(fromType.javaClass(), true);
		if (c == null)
			for (Type<?> t : fromType.compatibleTypes()) {
				c = tryGetConverter(t);
				if (c != null)
					break;
			}
		if (c == null && isPlain(fromType))
			c = tryGetClassConverter(fromType.javaClass(), false);
		return (TypeConverter<FROM, JT>) c;
	}

	private @Nullable TypeConverter<?, JT> tryGetClassConverter(@NonNull Class<?> fromClass, boolean sameClass) {
		if (fromClass == Object.class)
			return null;
		for (Map.Entry<Type<?>, TypeConverter<?, JT>> e : converters.entrySet()) {
			Class<?> keyClass = e.getKey().javaClass();
			// a DbValueType or TextValueType has Object as its class without standing for Object
			if (keyClass == Object.class && !TypeSystem.defaultTypeSystem.typesOfClass(Object.class).contains(e.getKey()))
				continue;
			if (isPlain(e.getKey()) && (sameClass ? keyClass == fromClass : keyClass.isAssignableFrom(fromClass)))
				return e.getValue();
		}
		return null;
	}

	/** A type that stands for its Java class as such (not a NamedType or a type with payload). */
	static boolean isPlain(@NonNull Type<?> type) {
		return !(type instanceof NamedType) && !(type instanceof TypeWithPayload) && !(type instanceof TypeOf);
	}

	public <FROM> @NonNull TypeConverter<FROM, JT> getConverter(@NonNull Type<FROM> fromType) {
		@Nullable TypeConverter<FROM, JT> c = tryGetConverter(fromType);
		if (c == null)
			throw new com.alvefen.core.lang.NoSuchConverterException(fromType.typeKey(), typeKey());
		return c;
	}

	/** Fails with TypeConversionException when no converter exists or the converter fails. */
	@SuppressWarnings("unchecked")
	public @NonNull JT convert(@NonNull ActorContext ctx, @NonNull Type<?> fromType, @NonNull Object value) {
		if (isInstance(value))
			return cast(value);
		@Nullable TypeConverter<Object, JT> c = (TypeConverter<Object, JT>) tryGetConverter(fromType);
		// JavaTypes.bigInteger has no string converter, Types.bigInteger has: ask the other types of the same Java class
		if (c == null && isPlain(this) && javaClass != Object.class)
			for (Type<?> twin : typeSystem.typesOfClass(javaClass)) {
				if (twin != this && isPlain(twin)) {
					c = (TypeConverter<Object, JT>) twin.tryGetConverter(fromType);
					if (c != null)
						break;
				}
			}
		// CryptoTypes.rsaPrivateCrtKey from pem: a super type's converter whose result is of this type too
		if (c == null)
			for (Type<?> sup : compatibleTypes()) {
				@Nullable Object r = sup.tryConvert(ctx, fromType, value);
				if (isInstance(r))
					return cast(r);
			}
		if (c == null)
			throw new TypeConversionException(fromType, this, value,
					new com.alvefen.core.lang.NoSuchConverterException(fromType.typeKey(), typeKey()));
		try {
			@Nullable Object result = c.convert(ctx, value);
			if (result == null)
				throw new TypeConversionException(fromType, this, value, null);
			return cast(result);
		}
		catch (TypeConversionException e) {
			throw e;
		}
		catch (RuntimeException e) {
			throw new TypeConversionException(fromType, this, value, e);
		}
	}

	public @NonNull JT convert(@NonNull ActorContext ctx, @NonNull Object value) {
		return convert(ctx, typeSystem.typeOf(value), value);
	}

	public @Nullable JT tryConvert(@NonNull ActorContext ctx, @Nullable Object value) {
		if (value == null)
			return null;
		return tryConvert(ctx, typeSystem.typeOf(value), value);
	}

	public @Nullable JT tryConvert(@NonNull ActorContext ctx, @NonNull Type<?> fromType, @Nullable Object value) {
		if (value == null)
			return null;
		try {
			return convert(ctx, fromType, value);
		}
		catch (TypeConversionException e) {
			return null;
		}
	}

	public static <T> @NonNull Type<T> valueOf(@NonNull T value) {
		return TypeSystem.defaultTypeSystem.typeOf(value);
	}

	// ---- facets (A: keyed by TypeFacetKey)
	public <TF extends TypeFacet<?, ?, ?>> @NonNull Type<JT> addFacet(@NonNull TF facet) {
		facets.set(facet.facetKey().facetOrdinal(), facet, false);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <TF> @Nullable TF tryGetFacet(@NonNull TypeFacetKey<?, ?, TF, ?> key) {
		return (TF) facets.tryGet(key.facetOrdinal());
	}

	public <TF> @NonNull TF getFacet(@NonNull TypeFacetKey<?, ?, TF, ?> key) {
		@Nullable TF f = tryGetFacet(key);
		if (f == null)
			throw new com.alvefen.core.lang.NoSuchElementException(typeKey().typeName(), key);
		return f;
	}

	@SuppressWarnings("unchecked")
	public <TF> @Nullable TF tryGetOrCreateFacet(@NonNull TypeFacetKey<?, ?, TF, ?> key) {
		@Nullable TF f = tryGetFacet(key);
		if (f == null) {
			f = ((TypeFacetKey<Object, ?, TF, ?>) key).tryCreate(this);
			if (f != null)
				facets.set(key.facetOrdinal(), (TypeFacet<?, ?, ?>) f, false);
		}
		return f;
	}

	public <TF> @NonNull TF getOrCreateFacet(@NonNull TypeFacetKey<?, ?, TF, ?> key) {
		@Nullable TF f = tryGetOrCreateFacet(key);
		if (f == null)
			throw new com.alvefen.core.lang.NoSuchElementException(typeKey().typeName(), key);
		return f;
	}

	// ---- facets (B: keyed by the facet's own type)
	public <F> @Nullable F tryGetFacet(@NonNull Type<F> facetType) {
		@Nullable Object f = facetValues.get(facetType);
		return f == null ? null : facetType.cast(f);
	}

	public <F> @NonNull F getFacet(@NonNull Type<F> facetType) {
		@Nullable F f = tryGetFacet(facetType);
		if (f == null)
			throw new com.alvefen.core.lang.NoSuchElementException(multiPartName(), facetType);
		return f;
	}

	// ---- printing / digest / code generation (A)
	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		writer.print(toString());
	}

	@Override
	public void digest(@NonNull DigestWriter digest) {
		typeKey().digest(digest);
	}

	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		ctx.addImport(javaClass());
	}

	@Override
	public @NonNull String codeGenTypeString(int usage) {
		return javaClass().getSimpleName();
	}

	@Override
	public @Nullable CodeGenReference tryGodeGenReference() {
		return codeReference;
	}

	public void setCodeGenReference(@NonNull CodeGenReference reference) {
		this.codeReference = reference;
	}

	// ---- code generation (B)
	protected @Nullable String declaringField;

	public @NonNull String javaDeclaration(@Nullable ClassFileBuilder builder) {
		if (builder != null)
			builder.addImport(javaClass());
		return javaClass().getSimpleName();
	}

	public @NonNull String typeDefinition(@Nullable ClassFileBuilder builder) {
		return declaringField != null ? declaringField : nonDeclaredTypeDefinition(builder);
	}

	public @NonNull String nonDeclaredTypeDefinition(@Nullable ClassFileBuilder builder) {
		return "TypeSystem.defaultTypeSystem.typeOfClass(" + javaDeclaration(builder) + ".class)";
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public @NonNull ArrayType<JT> arrayOf() {
		return ArrayType.of(this);
	}

	/** B: used unqualified by Asn1Type: list + varargs as one new list. */
	@SafeVarargs
	protected static <T> @NonNull List<T> append(@NonNull List<? extends T> first, @NonNull T @NonNull ... more) {
		List<T> l = new ArrayList<>(first);
		Collections.addAll(l, more);
		return l;
	}

	// ---- generation B builder (inner, self-typed)
	/** Converter used by the B builders: (ctx, key, value) -> converted value. */
	@FunctionalInterface
	public interface ValueConverter<F, T> {
		T convert(@NonNull ActorContext ctx, @NonNull ConverterKey<F, T> key, @NonNull F value) throws Exception;
	}

	/** The (from,to) pair handed to a ValueConverter. */
	public interface ConverterKey<F, T> {
		@NonNull Type<F> from();
		@NonNull Type<T> to();
	}

	public class TypeBuilder<T extends Type<JT>, B extends TypeBuilder<T, B>> {
		protected TypeBuilder() {
		}

		@SuppressWarnings("unchecked")
		protected final @NonNull B self() { return (B) this; }

		@SuppressWarnings("unchecked")
		public @NonNull T typeBeingBuilt() { return (T) Type.this; }

		public @NonNull B addKeys(@NonNull Object @NonNull ... keys) {
			for (Object k : keys)
				typeSystem.registerTypeKeys(Type.this, k);
			return self();
		}

		public @NonNull B declaration(@NonNull Class<?> owner, @NonNull String field) {
			declaringField = owner.getSimpleName() + "." + field;
			try {
				codeReference = CodeGenReference.forStaticField(owner.getDeclaredField(field));
			}
			catch (NoSuchFieldException e) {
				// declared later in a static block
			}
			return self();
		}

		public @NonNull B convertsTo(@NonNull ValueConverter<JT, ?> converter, @NonNull Type<?> @NonNull ... toTypes) {
			for (Type<?> to : toTypes)
				typeSystem.addConverter(Type.this, to, converter);
			return self();
		}

		public <F> @NonNull B convertsFrom(@NonNull ValueConverter<F, ?> converter, @NonNull Type<? extends F> @NonNull ... fromTypes) {
			for (Type<? extends F> from : fromTypes)
				typeSystem.addConverter(from, Type.this, converter);
			return self();
		}

		public <F> @NonNull B addConverter(@NonNull Type<F> from, @NonNull ValueConverter<F, ?> converter, @NonNull Type<?> @NonNull ... toTypes) {
			for (Type<?> to : toTypes)
				typeSystem.addConverter(from, to, converter);
			return self();
		}

		/** Converter from the type itself (TypeOf.type(this)); it is handed this type whether the value converted is this or its TypeOf. */
		@SuppressWarnings("unchecked")
		public <O> @NonNull B typeConvertsTo(@NonNull ValueConverter<Type<JT>, O> converter, @NonNull Type<O> to) {
			ValueConverter<Object, O> ofType = (c, k, v) -> converter.convert(c, (ConverterKey<Type<JT>, O>) (ConverterKey<?, ?>) k, Type.this);
			typeSystem.addConverter(TypeOf.type(Type.this), to, ofType);
			return self();
		}

		public @NonNull T register() {
			typeSystem.addType(Type.this);
			if (declaringField != null)
				typeSystem.registerTypeKeys(Type.this, declaringField);
			return typeBeingBuilt();
		}
	}

	/** Plain builder (TypeWithAnnotation, TypeWithBuilder): type.new Builder<X>().addKeys(k).register(). */
	public class Builder<T extends Type<JT>> extends TypeBuilder<T, Builder<T>> {
		public Builder() {
		}
	}
}
