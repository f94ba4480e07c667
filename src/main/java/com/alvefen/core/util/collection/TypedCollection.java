/*
 * A Collection that also reports its own type, which isInstance checks compare directly.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.type.Typed;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TypedCollection<@NonNull ET>
		extends Collection<ET>, Typed<TypedCollection<ET>> {

}
