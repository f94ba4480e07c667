/*
 * Keeps a set of enum values together with the collection type that describes it, passing every
 * Set operation straight to an EnumSet. Each constructor takes the type and, unless an EnumSet is
 * supplied, reads the enum class from the type's element type to create an empty EnumSet. Equality
 * and hashing take both the type and the contents into account.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TypedEnumSet<@NonNull ET extends @NonNull Enum<ET>>
		implements TypedCollection<ET>,Set<ET> {

	/**
	 * Type token for the class itself, with no element type bound.
	 */
	public static final @NonNull JavaType<TypedEnumSet<?>> rawType
		= JavaType.forClass(TypedEnumSet.class);
	
	private final @NonNull TypedCollectionType<TypedEnumSet<ET>, ET> type;
	
	private final @NonNull EnumSet<ET> enumSet;
	
	@SuppressWarnings("unchecked")
	public TypedEnumSet(@NonNull TypedCollectionType<TypedEnumSet<ET>, ET> type) {
		this.type = type;
		// The element type must be an EnumType, since EnumSet.noneOf needs the enum class; any
		// other element type fails this raw cast with a ClassCastException.
		@NonNull
		EnumType<ET> enumType = (EnumType) type.elementType();
		enumSet = EnumSet.noneOf(enumType.javaClass());
	}
	
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public TypedEnumSet(@NonNull TypedCollectionType<TypedEnumSet<ET>, ET> type,@NonNull ET... values) {
		this.type = type;
		@NonNull
		EnumType<ET> enumType = (EnumType) type.elementType();
		enumSet = EnumSet.noneOf(enumType.javaClass());
		for (@NonNull ET value : values)
			enumSet.add(value);
	}
	
	@SuppressWarnings("unchecked")
	public TypedEnumSet(@NonNull TypedCollectionType<TypedEnumSet<ET>, ET> type,@NonNull Collection<? extends ET> c) {
		this.type = type;
		@NonNull
		EnumType<ET> enumType = (EnumType) type.elementType();
		enumSet = EnumSet.noneOf(enumType.javaClass());
		enumSet.addAll(c);
	}

	/**
	 * The given EnumSet is kept as is, not copied, so later changes made through it show up in
	 * this set.
	 */
	public TypedEnumSet(@NonNull TypedCollectionType<TypedEnumSet<ET>, ET> type,@NonNull EnumSet<ET> enumSet) {
		this.type = type;
		this.enumSet = enumSet;
	}
	
	@Override
	@SideEffectFree
	public @NonNull TypedEnumSet<ET> clone() {
		// Only the EnumSet is copied; the type is shared, so the clone's contents change
		// independently of the original.
		return new TypedEnumSet<>(type,enumSet.clone());
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return enumSet.toString();
	}
	
	@Override
	public @NonNull TypedCollectionType<TypedEnumSet<ET>, ET> type() {
		return type;
	}

	@Override
	@Pure
	public int hashCode() {
		// Uses both parts that equals compares, so sets that are equal always hash alike.
		return 31 * type.hashCode() + enumSet.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression = "#1", result = true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull TypedEnumSet<?> comp) {
			// Two sets holding the same values but described by different types are unequal.
			if (!comp.type.equals(type))
				return false;
			return comp.enumSet.equals(enumSet);
		}
		return false;
	}

	@Override
	public boolean add(ET e) {
		return enumSet.add(e);
	}
	
	/**
	 * Unlike the Collection overload, this reports nothing about whether the set changed.
	 */
	@SafeVarargs
	public final void addAll(@NonNull ET... values) {
		for (@NonNull ET value : values)
			enumSet.add(value);
	}
	
	@SafeVarargs
	public final void removeAll(@NonNull ET... values) {
		for (@NonNull ET value : values)
			enumSet.remove(value);
	}

	@Override
	public boolean addAll(@NonNull Collection<? extends ET> c) {
		return enumSet.addAll(c);
	}

	@Override
	@Pure
	public int size() {
		return enumSet.size();
	}

	@Override
	@Pure
	public boolean isEmpty() {
		return enumSet.isEmpty();
	}

	@Override
	@Pure
	public boolean contains(@NonNull Object o) {
		// EnumSet answers false for null or for objects that are not of its enum class.
		return enumSet.contains(o);
	}

	@Override
	@SideEffectFree
	public @NonNull Iterator<@NonNull ET> iterator() {
		return enumSet.iterator();
	}

	@Override
	@SideEffectFree
	public @NonNull Object @NonNull [] toArray() {
		return enumSet.toArray();
	}

	@SuppressWarnings("null")
	@Override
	@SideEffectFree
	public <@NonNull T> @NonNull T @NonNull [] toArray(@NonNull T @NonNull [] a) {
		return enumSet.toArray(a);
	}

	@Override
	public boolean remove(@NonNull Object o) {
		return enumSet.remove(o);
	}

	@Override
	@Pure
	public boolean containsAll(@NonNull Collection<@NonNull ?> c) {
		return enumSet.containsAll(c);
	}

	@Override
	public boolean retainAll(@NonNull Collection<@NonNull ?> c) {
		return enumSet.retainAll(c);
	}

	@Override
	public boolean removeAll(@NonNull Collection<@NonNull ?> c) {
		return enumSet.removeAll(c);
	}

	@Override
	public void clear() {
		enumSet.clear();
	}
}
