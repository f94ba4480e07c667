/*
 * Defines the entity shape behind MinLogLevel: a non-null string path and a non-null level. Each
 * attribute can be read and written in the SSD and JSON simple forms.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.NotNull;
import com.alvefen.core.serialization.json.JsonSimpleAttribute;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Level;

public class MinLogLevelModel {

  public static final EntityType entityType = SystemCatalog.model.builder()
      .addEntity(MinLogLevelModel.class).declaration(MinLogLevelModel.class, "entityType")
      .include(SsdSimpleEntity.support())
      .include(JsonSimpleEntity.support())
      .typeBeingBuilt();

  public static final AttributeType<String> path
      = entityType.builder().addAttribute("path",Types.string,20200901L,Long.MAX_VALUE)
      .include(NotNull.support())
      .include(SsdSimpleAttribute.support())
      .include(JsonSimpleAttribute.support())
      .done();

  /**
   * Uses the project Level type, which MinLogLevel passes to the setLevel method of
   * java.util.logging.
   */
  public static final AttributeType<Level> level
      = entityType.builder().addAttribute("level",Level.type,20200901L,Long.MAX_VALUE)
      .include(NotNull.support())
      .include(SsdSimpleAttribute.support())
      .include(JsonSimpleAttribute.support())
      .done();

  static {
    // Static initialisers run in textual order, so both attributes are added before the entity
    // type is registered.
    entityType.builder().register();
  }

}
