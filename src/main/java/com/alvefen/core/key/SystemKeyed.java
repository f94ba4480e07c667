/*
 * Lets an object stand in for its key when passed to SystemKeyGenerator.write.
 */
package com.alvefen.core.key;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface SystemKeyed {
  @NonNull SystemKey systemKey();
}
