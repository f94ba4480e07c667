/*
 * An object reader that can also look at the next item without consuming it.
 */
package com.alvefen.core.data.object;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface PeekableObjReader extends ObjReader {

	@NonNull Object peek();
}
