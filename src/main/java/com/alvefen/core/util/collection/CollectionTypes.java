/*
 * Defines a catalog of raw collection types, each pairing a Java collection class with a factory
 * that builds empty, presized or copied instances for a given typed collection type. Callers reach
 * the types through the public static fields, and the singleton catalog is registered first under
 * its three-part name. The factories defined here ignore their type argument, except the enum-set
 * one, which reads the element type to find the enum class. The immutable factories return shared
 * empty collections or unmodifiable wrappers instead of fresh mutable collections.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.EnumType;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeCatalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CollectionTypes extends TypeCatalog {
    /**
     * Static fields initialize in textual order, so this instance is created before every field
     * below, and its constructor runs while those fields are still null.
     */
    public static final @NonNull CollectionTypes catalog = new CollectionTypes();

    private CollectionTypes() {
        super(new MultiPartName("sacore", "collection", "catlaog"));
    }

    /**
     * Each overload returns a new list. The sized one sets capacity only, so the list still starts
     * empty, and a negative size makes ArrayList throw IllegalArgumentException.
     */
    public static final @NonNull RawCollectionType<@NonNull ArrayList<?>> arrayList
        = new RawCollectionType<>(
            JavaType.forClass(ArrayList.class),
            new TypedCollectionFactory<ArrayList<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull ArrayList<ET> instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type) {
                    return new ArrayList<>();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull ArrayList<ET> instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,     int size) {
                    return new ArrayList<>(size);
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull ArrayList<ET> instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                                                                    @NonNull Collection<? extends ET> c) {
                    // Copies c in its iteration order, so later changes to c do not reach the new
                    // list.
                    return new ArrayList<>(c);
                }
            });

    /**
     * Reuses the raw type and generic factory that TypedArrayList publishes instead of defining
     * them here.
     */
    public static final @NonNull RawCollectionType<@NonNull TypedArrayList<?>> typedArrayList
        = new RawCollectionType<>(TypedArrayList.rawType, TypedArrayList.genericFactory);

    /**
     * LinkedList has no capacity constructor, so only the empty and copying overloads are supplied
     * here.
     */
    public static final @NonNull RawCollectionType<@NonNull LinkedList<?>> linkedList
        = new RawCollectionType<>(
            JavaType.forClass(LinkedList.class),
            new TypedCollectionFactory<LinkedList<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull LinkedList<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type) {
                    return new LinkedList<>();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull LinkedList<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    @NonNull Collection<? extends ET> c) {
                    return new LinkedList<>(c);
                }
            });

    /**
     * LinkedHashSet keeps insertion order. The size overload sets initial capacity, not content,
     * and copying drops repeats in c, e.g. [a, b, a] gives [a, b].
     */
    public static final @NonNull RawCollectionType<@NonNull LinkedHashSet<?>> linkedHashSet
        = new RawCollectionType<>(
            JavaType.forClass(LinkedHashSet.class),
            new TypedCollectionFactory<LinkedHashSet<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull LinkedHashSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type)  {
                    return new LinkedHashSet<>();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull LinkedHashSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    int size) {
                    return new LinkedHashSet<>(size);
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull LinkedHashSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    @NonNull Collection<? extends ET> c) {
                    return new LinkedHashSet<>(c);
                }
            });

    public static final @NonNull RawCollectionType<@NonNull HashSet<?>> hashSet
        = new RawCollectionType<>(
            JavaType.forClass(HashSet.class),
            new TypedCollectionFactory<HashSet<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull HashSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type)  {
                    return new HashSet<>();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull HashSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    int size) {
                    // A LinkedHashSet satisfies the HashSet return type because it extends
                    // HashSet.
                    return new LinkedHashSet<>(size);
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull HashSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    @NonNull Collection<? extends ET> c) {
                    return new LinkedHashSet<>(c);
                }
            });

    /**
     * No comparator is passed, so elements use natural ordering, and adding a non-Comparable
     * element makes TreeSet throw ClassCastException. Copying picks the Collection constructor, so
     * even a sorted c is re-sorted naturally, and elements that compare equal collapse.
     */
    @SuppressWarnings({"unchecked", "rawTypes"})
    public static final @NonNull RawCollectionType<@NonNull TreeSet<?>> treeSet
        = new RawCollectionType<>(
            JavaType.forClass(TreeSet.class),
            new TypedCollectionFactory<TreeSet<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull TreeSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type) {
                    return new TreeSet<>();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull TreeSet<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    @NonNull Collection<? extends ET> c) {
                    return new TreeSet<>(c);
                }
            });

    /**
     * Both non-copying overloads return the shared empty list and ignore size, so adding to the
     * result throws UnsupportedOperationException.
     */
    public static final @NonNull RawCollectionType<@NonNull List<?>> immutableList
        = new RawCollectionType<>(
            JavaType.forClass(List.class),
            new TypedCollectionFactory<List<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull List<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type)  {
                    return Collections.emptyList();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull List<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    int size) {
                    return Collections.emptyList();
                }

                @SuppressWarnings("unchecked")
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull List<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    @NonNull Collection<? extends ET> c) {
                    // An empty c of any kind yields the shared empty list rather than a wrapper.
                    if (c.isEmpty()) {
                        return Collections.emptyList();
                    }
                    // A List argument is wrapped, not copied, so the result is a read-only view
                    // that still shows changes made to c through other references. Any other
                    // collection is first copied into an ArrayList in its iteration order.
                    if (c instanceof List<?> list) {
                        return Collections.unmodifiableList((List<ET>)list);
                    }
                    return Collections.unmodifiableList(new ArrayList<>(c));

                }
            });

    /**
     * Follows the same scheme as immutableList: shared empty set for the non-copying overloads,
     * unmodifiable wrappers otherwise.
     */
    public static final @NonNull RawCollectionType<@NonNull Set<?>> immutableSet
        = new RawCollectionType<>(
            JavaType.forClass(Set.class),
            new TypedCollectionFactory<Set<?>>() {
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull Set<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type)  {
                    return Collections.emptySet();
                }

                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull Set<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    int size) {
                    return Collections.emptySet();
                }

                @SuppressWarnings("unchecked")
                @Override
                public <@NonNull ET extends @Nullable Object> @NonNull Set<ET> instantiate(
                    @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                    @NonNull Collection<? extends ET> c) {
                    if (c.isEmpty()) {
                        return Collections.emptySet();
                    }
                    if (c instanceof Set<?> set) {
                        return Collections.unmodifiableSet((Set<ET>)set);
                    }
                    // Non-set collections are copied into a HashSet, so repeats collapse and the
                    // order of c is not kept, e.g. a list [x, y, x] becomes a two-element set.
                    return Collections.unmodifiableSet(new HashSet<>(c));

                }
            });

    /**
     * The enum class comes from the element type, so type.elementType() must be an EnumType or the
     * cast throws ClassCastException. EnumSet has no capacity constructor, so no sized overload is
     * supplied.
     */
    @SuppressWarnings({"unchecked", "rawTypes"})
    public static final @NonNull RawCollectionType<@NonNull EnumSet<?>> enumSet
        = new RawCollectionType<>(
        JavaType.forClass(EnumSet.class),
        new TypedCollectionFactory<EnumSet<?>>() {
            @Override
            public <@NonNull ET extends @Nullable Object> @NonNull EnumSet<?> instantiate(
                @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type) {
                var enumType = (EnumType)type.elementType();
                return EnumSet.noneOf(enumType.javaClass());
            }

            @Override
            public <@NonNull ET extends @Nullable Object> @NonNull EnumSet<?> instantiate(
                @NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
                @NonNull Collection<? extends ET> c) {
                var enumType = (EnumType)type.elementType();
                var enumSet = EnumSet.noneOf(enumType.javaClass());
                for (var value : c) {
                    // Each element goes through a raw Enum cast. A null element makes EnumSet.add
                    // throw NullPointerException, and a constant of another enum class makes it
                    // throw ClassCastException.
                    enumSet.add((Enum)value);
                }
                return enumSet;
            }
        });

    /**
     * Takes its factory from TypedEnumSetType rather than defining one here.
     */
    @SuppressWarnings({"unchecked", "rawTypes"})
    public static final @NonNull RawCollectionType<@NonNull TypedEnumSet<?>> typedEnumSet
        = new RawCollectionType<>(
        JavaType.forClass(TypedEnumSet.class),
        TypedEnumSetType.factory);

}
