/*
 * Wraps a configuration entity that sends log output to standard output and wires it into
 * whichever log system is passed to config. The constructor commits the entity, then reads its
 * required path and optional minimum level once. config dispatches on the log system's runtime
 * class. For LogSystemImpl it adds a console handler to a java.util.logging logger, and for
 * SaLogSystem it registers a console message consumer. Any other log system is rejected with a
 * runtime exception.
 */
package com.alvefen.core.log;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.log.salogger.SaLogMessageConsoleConsumer;
import com.alvefen.core.log.salogger.SaLogMessageFormatter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeException;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.StringHelper;

import java.util.logging.Handler;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class StdoutConsole extends EntityWrapper implements LogSystemConfig {
    /**
     * Registration ties this wrapper to StdoutConsoleModel.entityType and to the LogSystemConfig
     * type, with the private constructor as the factory.
     */
    @ClassType
    public static final @NonNull EntityWrapperType<StdoutConsole> type = new EntityWrapperType<>(
            StdoutConsole.class,
            StdoutConsoleModel.entityType,
            StdoutConsole::new,
            LogSystemConfig.type
        ).builder()
        .register();
    private final @NonNull String path;
    private final @Nullable Level minLevel;

    /**
     * Commit must run before the attribute reads, and any notice it raises becomes an
     * IllegalStateException. path uses getValidValue, so it must be present. level uses
     * tryGetValidValue, so an absent level leaves minLevel null.
     */
    private StdoutConsole(@NonNull ActorContext ctx,@NonNull Entity entity) {
        super(ctx, entity);
        NoticeSet notices = new NoticeSet();
        super.commit(ctx, notices);
        try {
            notices.assertOkay(ctx);
        } catch (NoticeException ex) {
            throw new IllegalStateException(ex); //This shouldn't be possible as we do the construction
        }
        path = getAttribute(StdoutConsoleModel.path).getValidValue(ctx);
        minLevel = getAttribute(StdoutConsoleModel.level).tryGetValidValue(ctx);
    }

    @Override
    public @NonNull EntityWrapperType<StdoutConsole> type() {
        return type;
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(entity.multiPartName().shortName())
            .append("path", path)
            .append("minLevel", minLevel)
            .append(System.identityHashCode(entity))
            .toString();
    }

    private void configSaLogging(@NonNull ActorContext ctx,@NonNull SaLogSystem logSystem) {
        // With no format attribute the consumer keeps its default formatting. Otherwise every
        // message (LoggableCondition.all) goes through a SimpleMsgFormatter built from the format
        // string.
        @Nullable String format = getAttribute(StdoutConsoleModel.format).tryGetValidValue(ctx);
        if (format==null)
            logSystem.registerConsumer((p,c)-> new SaLogMessageConsoleConsumer(p,c));
        else
            logSystem.registerConsumer((p,c)-> new SaLogMessageConsoleConsumer(p,c,LoggableCondition.all,new SaLogMessageFormatter.SimpleMsgFormatter(format)));
    }

    private void configJavaLogging(@NonNull ActorContext ctx, @NonNull LogSystemImpl logSystem) {
        // path names the java.util.logging logger, and an empty path selects the root logger.
        java.util.logging.@NonNull Logger logger = java.util.logging.Logger.getLogger(path);
        @Nullable Level minLevel = this.minLevel;
        // For the root logger, parent handlers are disabled and existing handlers are removed, so
        // this handler is the only one left. A missing level there becomes Level.ALL. For a
        // non-empty path the existing handlers stay, and with no level the handler's own level is
        // left unchanged.
        if (path.isEmpty()) {
            logger.setUseParentHandlers(false);
            for (Handler h:logger.getHandlers())
                logger.removeHandler(h);
            if (minLevel == null)
                minLevel = Level.ALL;
        }
        @NonNull Handler handler = new SaConsoleHandler(System.out);
        if (minLevel != null)
            handler.setLevel(minLevel);
        logger.addHandler(handler);
    }

    @Override
    public void config(@NonNull ActorContext ctx, @NonNull LogSystem logSystem) {
        // LogSystemImpl is tested first, so a log system matching both types is configured for
        // java logging.
        if (logSystem instanceof LogSystemImpl)
            configJavaLogging(ctx, (LogSystemImpl) logSystem);
        else if (logSystem instanceof SaLogSystem)
            configSaLogging(ctx, (SaLogSystem) logSystem);
        else
            throw new SaExceptionBuilder("StdoutConsole.logSystem.notSupported", "Support only for Java and SA log systems, not $[logSystem]")
                .add("logSystem", logSystem)
                .toRuntimeException();
    }
}
