/*
 * Declares a configuration item whose config() applies its setting when called. It also registers
 * a type for such items and an ArrayList collection type, so that lists of them can be typed.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface LoggerConfig extends Typed<EntityWrapperType<? extends LoggerConfig>> {
  @NonNull Type<LoggerConfig> type = SimpleJavaType.builder(LoggerConfig.class)
      .register();
  CollectionType<LoggerConfig,ArrayList<LoggerConfig>> arrayOfConfigs = CollectionType.arrayList.of(type);
  void config();
}
