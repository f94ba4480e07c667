/*
 * Describes collection types whose elements are a single enum type and whose values are
 * TypedEnumSet instances. ofType is the public entry point: it builds the type with one shared
 * factory and registers conversions to and from ByteArray, storing each value as a bit mask
 * indexed by enum ordinal.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.type.EnumType;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TypedEnumSetType<@NonNull ET extends @NonNull Enum<ET>>
		extends TypedCollectionType<TypedEnumSet<ET>, ET> {

	private TypedEnumSetType(@NonNull EnumType<ET> elementType) {
		super(CollectionTypes.typedEnumSet,elementType,factory());
	}

	@Override
	public @NonNull EnumType<ET> elementType() {
		return (EnumType<ET>) super.elementType();
	}

	@SuppressWarnings({"rawtypes","unchecked"})
	private static final <@NonNull T extends @NonNull Enum<T>> @NonNull TypedCollectionType<TypedEnumSet<T>, T> castType(TypedCollectionType<?,?> type) {
		return (TypedCollectionType) type;
	}
	
	@SuppressWarnings({"unchecked"})
	private static <@NonNull ET extends @NonNull Enum<ET>> @NonNull TypedCollectionFactory<TypedEnumSet<ET>> factory() {
		// Reuses the one shared factory for every enum type by casting through Object.
		return (TypedCollectionFactory<TypedEnumSet<ET>>) (Object) factory;
	}

	
	static final @NonNull TypedCollectionFactory<TypedEnumSet<?>> factory
		= new TypedCollectionFactory<>() {

			@Override
			public <@NonNull ET> @NonNull TypedEnumSet<?> instantiate(
					@NonNull TypedCollectionType<? extends Collection<ET>, ET> type) {
				// The TypedEnumSet constructor needs an EnumType as the element type, so types
				// that go through this factory must carry one.
				return new TypedEnumSet(castType(type));
			}

			@Override
			public <@NonNull ET> @NonNull TypedEnumSet<?> instantiate(
					@NonNull TypedCollectionType<? extends Collection<ET>, ET> type,
					@NonNull Collection<? extends ET> c) {
				return new TypedEnumSet(castType(type),c);
			}
			
		};

	public static <@NonNull ET extends @NonNull Enum<ET>> @NonNull TypedEnumSetType<ET> ofType(@NonNull EnumType<ET> elementType) {
		@NonNull
		TypedEnumSetType<ET> type = new TypedEnumSetType<>(elementType);
		// The set is stored as a bit mask with one bit per enum ordinal
		type.convertsTo(ByteArray.rawType,(c,v) -> {
			@NonNull
			BitSet bits = new BitSet(v.size());
			for (ET value : v)
				bits.set(value.ordinal());
			return ByteArray.valueOf(bits.toByteArray());
			});
		type.convertsFrom(ByteArray.rawType, (c,v) -> {
			@NonNull
			TypedEnumSet<ET> set = new TypedEnumSet<>(type);
			@NonNull
			List<ET> values = elementType.enumConstants();
			@NonNull
			BitSet bits = BitSet.valueOf(v.toArray());
			// Each set bit index is looked up as an ordinal, so a bit at or beyond the number of
			// constants makes List.get throw.
			bits.stream().forEach(ordinal -> set.add(values.get(ordinal)));
			return set;
			});
		return type;
	}
	
}
