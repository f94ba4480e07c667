/*
 * A configuration entry that, when config() is called, sets a minimum level on the
 * java.util.logging logger named by its path. Both values come from an entity described by
 * MinLogLevelModel. They are read once at construction, after the entity has been committed and
 * its notices checked.
 */
package com.alvefen.core.log;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeException;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.StringHelper;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MinLogLevel extends EntityWrapper implements LoggerConfig {
  @ClassType
  public static final @NonNull EntityWrapperType<MinLogLevel> type = (EntityWrapperType) new EntityWrapperType<MinLogLevel>(
      MinLogLevel.class,
      MinLogLevelModel.entityType,
      MinLogLevel::new,
      LoggerConfig.type)
      .builder()
      .register();

  private final @NonNull String path;
  private final @NonNull Level minLevel;
  /**
   * Holds a strong reference to the configured logger, because java.util.logging may discard an
   * unreferenced logger and its level along with it.
   */
  private java.util.logging.Logger logger;

  private MinLogLevel(@NonNull ActorContext ctx,
      @NonNull Entity entity) {
    super(ctx,entity);
    NoticeSet notices = new NoticeSet();
    super.commit(ctx,notices);
    // Any notice that fails the check becomes an IllegalStateException, so no instance is ever
    // created for an invalid entity.
    try {
      notices.assertOkay(ctx);
    } catch (NoticeException e) {
      throw new IllegalStateException(e);
    }
    path = getAttribute(MinLogLevelModel.path).getValidValue(ctx);
    minLevel = getAttribute(MinLogLevelModel.level).getValidValue(ctx);
  }

  @Override
  public @NonNull EntityWrapperType<? extends LoggerConfig> type() {
    return type;
  }

  @Override
  public @NonNull String toString() {
    return new StringHelper(entity.multiPartName().shortName())
        .append("path", path)
        .append("level", minLevel)
        .append(System.identityHashCode(entity))
        .toString();
  }

  @Override
  public void config() {
    // The level is applied only when config() runs; constructing the entry changes nothing in
    // java.util.logging.
    logger = java.util.logging.Logger.getLogger(path);
    logger.setLevel(minLevel);
  }

}
