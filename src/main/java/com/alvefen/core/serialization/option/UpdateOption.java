/*
 * Defines an option shown as "@Update", with a type descriptor that lists ObjectOption's type and
 * is built and registered once at class initialization.
 */
package com.alvefen.core.serialization.option;

import com.alvefen.core.serialization.ObjectOption;
import com.alvefen.core.type.SimpleInstJavaType;

import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;

public class UpdateOption extends ObjectOption {

  /**
   * The factory ignores its argument and returns a fresh UpdateOption on each call.
   */
  public static final SimpleInstJavaType<UpdateOption> type = SimpleInstJavaType
      .builder(UpdateOption.class, c -> new UpdateOption(),
          Arrays.asList(ObjectOption.type))
      .register();

  @Override
  public @NonNull SimpleInstJavaType<UpdateOption> type() {
    return type;
  }

  @Override
  public @NonNull String toString() {
    return "@Update";
  }

}
