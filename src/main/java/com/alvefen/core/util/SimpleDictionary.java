package com.alvefen.core.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A {@link SimpleDictionary} is simpler version of a Java {@link java.util.Map}. It only allows
 * for concurrent put and get operations and allows an individual element to be
 * mapped by one or more keys.
 *
 * @param <K> - The kay type. Consider using a streaming type - Data, Domain
 * Key - etc
 * @param <V> - the value
 */
public interface SimpleDictionary<K,V> {

    /**
     * Add a value to the dictionary and associate a list keys with it.
     *
     * @param value - the value to add
     * @param keys - the keys to associate with it. An exceptions is thrown
     * of this is empty. If any elements in the list are {@code null} a
     * {@link NullPointerException} is thrown.
     *
     * @return {@code true} if the value was not already in the dictionary.
     * @throws IllegalArgumentException if {@code keys} is empty
     * @throws NullPointerException if any elements in {@code keys} is
     * {@code null}.
     */
    public boolean put(
            @NonNull V value,
            @NonNull Collection<K> keys);

    /**
     * Add a value to the dictionary and associate a list keys with it.
     *
     * @param value - the value to add
     * @param keys - the keys to associate with it. An exceptions is thrown
     * of this is empty. If any elements in the list are {@code null} a
     * {@link NullPointerException} is thrown.
     *
     * @return {@code true} if the value was not already in the dictionary.
     * @throws IllegalArgumentException if {@code keys} is empty
     * @throws NullPointerException if any elements in {@code keys} is
     * {@code null}.
     */
    public default boolean put(
            @NonNull V value,
            @NonNull K...keys) {
        // Arrays.asList wraps the varargs array as a fixed-size list, so a call with zero keys
        // reaches the collection overload as an empty list and gets its IllegalArgumentException.
        return put(value,Arrays.asList(keys));
    }

    /**
     *
     * @param key the key to check for
     * @return {@code true} if this dictionary has a value for {@code key}
     * @throws NullPointerException if {@code key} is null
     */
    public boolean hasKey(
            @NonNull K key);

    /**
     * @return a value from the dictionary or {@code null} if none exists.
     *
     * @param key - the key to get the value for
     * @throws NullPointerException if {@code key} is null.
     */
    public @Nullable V tryGet(
            @NonNull K key);

    /**
     * @param key - the key to get a value for
     * @return a value for key
     * @throws NoSuchElementException if no value is associated with {@code key}.
     * @throws NullPointerException if {@code key} is null
     */
    public default
    @NonNull V get(
            @NonNull K key)
    throws NoSuchElementException {
        // Null from tryGet is the only signal of absence; values are declared non-null, so a null
        // result means there is no mapping for the key.
        V result = tryGet(key);
        if (result != null) {
            return result;
        }
        // The message is the key's string form. A null key still fails with NullPointerException:
        // tryGet is specified to throw, and key.toString() would throw here anyway.
        throw new NoSuchElementException(key.toString());
    }
}
