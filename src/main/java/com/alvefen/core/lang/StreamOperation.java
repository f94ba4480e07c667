/*
 * Empty marker type passed to each filter call to describe the operation.
 */
package com.alvefen.core.lang;

public interface StreamOperation {
}
