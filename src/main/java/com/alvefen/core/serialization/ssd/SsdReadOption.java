/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package com.alvefen.core.serialization.ssd;

public interface SsdReadOption {
}
