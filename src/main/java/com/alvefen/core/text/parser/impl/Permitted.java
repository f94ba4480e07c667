/*
 * Decides whether a code point at a given position is allowed.
 */
package com.alvefen.core.text.parser.impl;

import org.checkerframework.checker.index.qual.NonNegative;

@FunctionalInterface
public
interface Permitted {
    boolean isPermitted(@NonNegative int index, int codePoint);
}
