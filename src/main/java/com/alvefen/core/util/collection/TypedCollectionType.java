/*
 * Describes a collection type as a base collection type plus an element type, identified by a
 * CollectionTypeKey built from that pair. Creating instances is delegated to the
 * TypedCollectionFactory given at construction, whether the call comes through the ActorContext
 * overloads or the plain ones. Conversion from another TypedCollectionType converts the elements
 * one by one with the element type's converter and then instantiates through this type. Generated
 * code and type strings are composed from the base and element types' own outputs.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.text.writer.code.CodeGenReference;
import com.alvefen.core.type.InvocationNotSupported;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;
import com.alvefen.core.type.converter.TypeConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TypedCollectionType<@NonNull T extends @NonNull Collection<ET>, @NonNull ET> extends Type<T>{
	private final @NonNull Type<? extends @NonNull Collection<@Nullable ?>> baseType;
	private final @NonNull Type<ET> elementType;
	/**
	 * Decides the concrete class returned by every instantiate call on this type.
	 */
	private final @NonNull TypedCollectionFactory<T> inst;
	
	public TypedCollectionType(@NonNull RawCollectionType<? extends @NonNull Collection<@Nullable ?>> baseType, @NonNull Type<ET> elementType, @NonNull TypedCollectionFactory<T> inst) {
		// The key is built from the same base and element pair, so types with equal parts get
		// equal keys.
		super(new CollectionTypeKey(baseType, elementType));
		this.baseType = baseType;
		this.elementType = elementType;
		this.inst = inst;
		// Generated code rebuilds this type as a call on the base reference, e.g. base reference R
		// and element reference E give R.ofType(E).
		this.codeReference = new CodeGenReference() {
			@Override
			@SideEffectFree
			public String toString() {
				return baseType.codeGenReference() + ".ofType(" + elementType.codeGenReference() + ")";
			}

			@Override
			public @NonNull String codeGenExpression(@NonNull CodeContext ctx, int flags) {
				return baseType.codeGenReference().codeGenExpression(ctx, flags) + ".ofType(" + elementType.codeGenReference().codeGenExpression(ctx, flags) + ")";
			}
		};
	}
	
	public @NonNull Type<ET> elementType() {
		return elementType;
	}
	
	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		baseType.codeGenWriteImports(ctx);
		elementType.codeGenWriteImports(ctx);
	}
	
	@Override
	public @NonNull String codeGenTypeString(int usageFlags) {
		// Bits 1 and 2 are cleared before the base is rendered, so only this method applies them.
		String base = baseType.codeGenTypeString(IntFlags.clearFlags(usageFlags, 3));
		// Checked before bit 1, so flags 3 also yield the diamond form, e.g. base List gives
		// List<>.
		if (IntFlags.areAllFlagsSet(usageFlags, 2))
			return base + "<>";
		// The element is rendered with the caller's flags unchanged, so nested types expand too;
		// base List with element String gives List<String>, and flags 0 give just List.
		if (IntFlags.areAnyFlagsSet(usageFlags, 1)) {
			return base + "<" + elementType.codeGenTypeString(usageFlags) + ">";
		}
		return base;
	}

	@Override
	public boolean isInstance(@NonNull Object obj) {
		// A Typed object must carry an equal type, so a typed list with another element type is
		// rejected even when its class matches. Untyped objects fall back to the base type's
		// check, and their elements are not inspected.
		if (obj instanceof Typed)
			return ((Typed)obj).type().equals(this);
		return baseType.isInstance(obj);
	}
	
	@Override
	public @NonNull T cast(@NonNull Object obj) {
		// Delegated to the base type; the element type is not checked.
		return (@NonNull T) baseType.cast(obj);
	}
	
	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
	}

	@Override
	public @NonNull T instantiate(@NonNull ActorContext ctx) {
		return instantiate();
	}

	@Override
	public @NonNull T instantiate(@NonNull ActorContext ctx, @Nullable Object @NonNull ... args) {
		// No arguments give an empty instance, one Collection is copied, and one Number is read
		// with intValue as a size, so 3.7 gives 3. Anything else, including a single null or two
		// or more arguments, throws.
		if (args.length == 0)
			return instantiate();
		if (args.length == 1) {
			@Nullable Object arg = args[0];
			if (arg instanceof Collection)
				return instantiate((@NonNull Collection<@NonNull ? extends ET>)(arg));
			
			if (arg instanceof Number)
				return instantiate(((Number)arg).intValue());
		}
		
		throw new InvocationNotSupported(this, "instantiateWithArgs");
	}
	
	public @NonNull T instantiate() {
		return inst.instantiate(this);
	}

	public @NonNull T instantiate(int size) {
		return inst.instantiate(this, size);
	}

	public @NonNull T instantiate(@NonNull Collection<? extends @NonNull ET> c) {
		return inst.instantiate(this, c);
	}

	@Override
	public <@NonNull FROM> @Nullable TypeConverter<FROM, T> tryGetConverter(@NonNull Type<FROM> fromType) {
		// Only sources that are themselves TypedCollectionTypes are handled here; every other
		// source goes to the superclass.
		if ((fromType instanceof TypedCollectionType<?,?> otherColType)) {
			@NonNull Type<Object> fromElementType = (Type<Object>)(otherColType.elementType);

			// The element converter is looked up once, when the converter is built, and not on
			// each conversion.
			@NonNull TypeConverter<Object, ET> elementConverter = elementType.getConverter(fromElementType);
			
			return new TypeConverter<FROM,T>() {
				@Override
				public @NonNull T convert(@NonNull ActorContext ctx, @NonNull FROM from) {
					@NonNull Collection<?> fromCollection = (@NonNull Collection<?>)from;
					@NonNull ArrayList<ET> newList = new ArrayList<>(fromCollection.size());
					for (@Nullable Object value : fromCollection) {
						// Null elements are dropped rather than converted, so the result can be
						// shorter than the source; for example, [1, null, 2] yields two elements.
						if (value != null) {
							@NonNull ET newValue = elementConverter.convert(ctx, value);
							newList.add(newValue);
						}
					}
					// Instantiates through the outer type, so its factory picks the result class.
					return (TypedCollectionType.this).instantiate(newList);
				}
			};
		}
		return super.tryGetConverter(fromType);
	}
	
	public static final class CollectionTypeKey<@NonNull T extends @NonNull Collection<@Nullable ?>, @NonNull ET> implements TypeKey<T> {
		private final @NonNull Type<? extends @NonNull Collection<@Nullable ?>> baseType;
		private final @NonNull Type<ET> elementType;
		
		/**
		 * Private constructor, so keys are created only by the enclosing type's constructor.
		 */
		private CollectionTypeKey(@NonNull Type<? extends @NonNull Collection<@Nullable ?>> baseType, @NonNull Type<ET> elementType) {
			this.baseType = baseType;
			this.elementType = elementType;
		}
		
		@Override
		public @NonNull MultiPartName typeName() {
			// The element type adds nothing to the name, so keys that differ only in element type
			// share a name.
			return baseType.typeKey().typeName().append("Collection");
		}
		
		@Override @SideEffectFree
		public @NonNull String toString() {
			return getClass().getSimpleName() + "[" + baseType + "<" + elementType + ">]";
		}
		
		@Override
		public void digest(@NonNull DigestWriter digest) {
			// The base type is digested first, then the element type.
			baseType.digest(digest);
			elementType.digest(digest);
		}
		
		@EnsuresNonNullIf(expression="#1", result=true)
		@Override @Pure
		public boolean equals(@Nullable Object obj) {
			// Keys are equal only when both the base types and the element types are equal.
			return (obj instanceof @NonNull CollectionTypeKey<?,?> comp)
					? baseType.equals(comp.baseType)
						&& elementType.equals(comp.elementType)
					: false;
		}
		
		@Override @Pure
		public int hashCode() {
			// Hashes the same two fields that equals compares, plus the class, so equal keys
			// always hash alike.
			return Objects.hash(
					getClass(),
					baseType,
					elementType
			);
		}
	}
}
