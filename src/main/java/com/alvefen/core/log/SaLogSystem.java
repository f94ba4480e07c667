/*
 * Built-in log system service, created from an entity. The constructor builds an SaLoggerProvider
 * and installs it in the global SystemLoggerRegistry. It then applies per-logger minimum levels
 * from the levels attribute, lets each LogSystemConfig set itself up, and finally registers close
 * to run on system exit. If any of that setup throws, the registry is pointed back at
 * SystemLoggerProvider.singleton and the new provider is closed before the failure propagates.
 * Logger lookups and condition changes go through the registry singleton, while consumers, the
 * message factory and the thread group belong to the provider.
 */
package com.alvefen.core.log;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.salogger.SaLogMessageColorConsoleConsumer;
import com.alvefen.core.log.salogger.SaLogMessageConsoleConsumer;
import com.alvefen.core.log.salogger.SaLogMessageFactory;
import com.alvefen.core.log.salogger.SaLogMessageFormatter;
import com.alvefen.core.log.salogger.SaLoggerProvider;
import com.alvefen.core.log.systemlogger.SystemLoggerProvider;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemServiceBase;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This is the standard built in log system.
 * 
 * It sets up a thread group and a set of objects that support posting and consumption
 * of log messages.
 * 
 */
public class SaLogSystem extends SystemServiceBase implements Debuggable, LogSystem {

    @ClassType
    public static final @NonNull EntityWrapperType<SaLogSystem> type = new EntityWrapperType<>(SaLogSystem.class, SaLogSystemModel.entityType, SaLogSystem::new, LogSystem.type).builder().register();

    /**
     * tryGetValidValue may return null, so name is nullable; it only appears in toString.
     */
    private final @Nullable String name;
    /**
     * Context carrying this type system and system plus admin LogSystemCredentials; config
     * callbacks receive it instead of the caller's ctx.
     */
    private final @NonNull ActorContext logCtx;
    
    private final @NonNull SaLoggerProvider provider;

        
    public SaLogSystem(@NonNull ActorContext ctx, @NonNull Entity entity) {
        super(ctx, entity);
        name = this.getAttribute(SaLogSystemModel.name).tryGetValidValue(ctx);
        
        this.logCtx
            = ctx.contextFactory()
            .setTypeSystem(type.typeSystem())
            .addCredentials(new LogSystemCredentials(LogSystemCredentials.LogSystemRole.system, LogSystemCredentials.LogSystemRole.admin))
            .newActorContext();
        
        this.provider = new SaLoggerProvider(ctx);
        
        // Installed before the levels and configs are processed, so setupLevel and the config
        // callbacks act on the registry while this provider is in place.
        SystemLoggerRegistry.singleton.setProvider(provider);
        try {
            
        // Each entry is a comma separated list of logger=level pairs
        @Nullable String[] levels = this.getAttribute(LogSystemModel.levels).tryGetValidValue(ctx);
        if (null != levels) {
            for (@Nullable String value : levels)
                if (null != value)
                    for (@NonNull String part : value.split(",")) {
                        int i;
                        if ((i = part.indexOf('=')) > 0) {
                            setupLevel(part.substring(0, i), part.substring(i + 1));
                        }
                    }
        }
            
        
        var configs = this.getAttribute(SaLogSystemModel.config).tryGetValidValue(ctx);
        if (null != configs) {
            // Each config gets logCtx and this system, so it can call back into methods such as
            // registerConsumer or setMessageFactory.
            for (LogSystemConfig cfg : configs)
                cfg.config(logCtx, this);
        }
        } catch (RuntimeException | Error e) {
            // Undoes the registration and closes the provider; a failure while closing is attached
            // as suppressed, so the caller still sees the original throwable.
            SystemLoggerRegistry.singleton.setProvider(SystemLoggerProvider.singleton);
            try {
                provider.close();
            } catch (Exception suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        
        // Registered only after setup has succeeded, so a failed construction leaves no exit hook
        // behind.
        ctx.system().closeOnExit(this::close);
        
    }
    
    void setMessageFactory(@NonNull SaLogMessageFactory messageFactory) {
        provider.setMessageFactory(messageFactory);
    }
    
    @NonNull ThreadGroup threadGroup() {
        return provider.threadGroup();
    }
    
    public void registerConsumer(SaLoggerProvider.@NonNull CreateLogMessageConsumer consumerRef) {
        provider.addConsumer(consumerRef);
    }
    
    /**
     * The key goes through MultiPartName.valueOf and the value through Level.valueOf, and they
     * become a MinLogLevelCondition, so that logger accepts the named level and any level
     * comparing after it.
     */
    private void setupLevel(@NonNull String key, @NonNull String value) {
        @NonNull MultiPartName logger = MultiPartName.valueOf(key);
        @NonNull Level level = Level.valueOf(value);
        SystemLoggerRegistry.singleton.setLogLevel(logger, new LoggableCondition.MinLogLevelCondition(level));
    }
    
    
    
    @Override
    public @NonNull EntityWrapperType<? extends SaLogSystem> type() {
        return type;
    }
    
    @Override
    public @NonNull String toString() {
        // The entity's identity hash tells apart instances that share a short name and name.
        return new StringHelper(entity.multiPartName().shortName())
                    .append("name", name)
                    .append(System.identityHashCode(entity))
                    .toString();
    }
    
    
    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
        out.printfln("$[#1]", this.toString());
        // try-with-resources ends the indentation even if entity.debug throws.
        try (var child = out.start(IndentedText.format)) {
            entity.debug(ctx, child, level);
        }
    }

    @Override
    protected void start() {
        // intentionally left empty
    }

    @Override
    protected void close() throws Exception {
        // Same order as the constructor's failure path: the registry is restored before the
        // provider is closed.
        SystemLoggerRegistry.singleton.setProvider(SystemLoggerProvider.singleton);
        provider.close();
    }

    @Override
    protected boolean isActive() {
        // Always reports active; start has nothing to do because the provider is live from
        // construction.
        return true;
    }
    
    @Override
    public void setLogCondition(@NonNull ActorContext ctx, @NonNull MultiPartName key, @NonNull LoggableCondition condition) {
        SystemLoggerRegistry.singleton.setLogLevel(key, condition);
    }
    
    @Override
    public @NonNull Logger getLogger(@NonNull Class<?> type) {
        return SystemLoggerRegistry.singleton.getLogger(type);
    }

    @Override
    public @NonNull Logger getLogger(@NonNull Type<?> type) {
        return SystemLoggerRegistry.singleton.getLogger(type);
    }

    @Override
    public @NonNull LoggerImpl getLogger(@NonNull MultiPartName type) {
        return SystemLoggerRegistry.singleton.getLogger(type);
    }
    
    /**
     * Uses the same registry lookup as getLogger(Type).
     */
    @Override
    public @NonNull Logger getSystemLogger(@NonNull Type<?> type) {
        return SystemLoggerRegistry.singleton.getLogger(type);
    }
    
        
    /**
     * Command-line demo that wires a provider with two console consumers into the registry,
     * creates loggers, sets levels and logs sample messages. It dumps the registry after each
     * step. Resources close in reverse order, so the provider closes before ctx.
     */
    public static void main(String[] parms) {
        try (
                var ctx = ActorContext.toCommandLineContext();
                var provider = new SaLoggerProvider(ctx);
                ) {

            provider.addConsumer(SaLogMessageColorConsoleConsumer::new);
            // The second consumer accepts every message through LoggableCondition.all and formats
            // it with the JSON formatter.
            provider.addConsumer((lp, c)->new SaLogMessageConsoleConsumer(lp, c, LoggableCondition.all, new SaLogMessageFormatter.JsonMsgFormatter()));
            
            
            @NonNull SystemLoggerRegistry registry = SystemLoggerRegistry.singleton;
            
            registry.setProvider(provider);
            
            LoggerImpl pa = registry.getLogger(Path.class);
            registry.dump();
            System.out.println();
            
            LoggerImpl jl = registry.getLogger(new MultiPartName("java"));
            LoggerImpl bd = registry.getLogger(BigDecimal.class);
            LoggerImpl bi = registry.getLogger(BigInteger.class);

            registry.dump();
            System.out.println();

            // FINER on Path and FINE on java.nio, so the later FINER message to pa can get
            // through.
            registry.setLogLevel(new MultiPartName("java","nio","file","Path"), Level.FINER);
            registry.setLogLevel(new MultiPartName("java","nio"), Level.FINE);
            
            registry.dump();
            System.out.println();
            
            pa.section(ctx, Level.INFO, "Here is a new section");
            pa.log(Level.INFO, "Hello!");
            pa.log(ctx, Level.FINER,"This is to path, $[#1]", "no?");
            jl.log(ctx, Level.INFO, "This is to java, $[#1]", "no?");
            bi.log(ctx, Level.WARNING, "This is to bigInt, $[#1]", "no?");
            bd.log(ctx, Level.INFO, "This is to bigDec, $[#1]", "no?");
            
            // These messages contain quotes, two trailing backslashes, newlines and tabs, to show
            // how the consumers render special characters.
            bd.log(ctx, Level.INFO, "This has a \"quote with text\" in it");
            bd.log(ctx, Level.INFO, "This has a \"quote with text\" in it ending in an escape\\\\");
            bd.log(ctx, Level.INFO, "This is to     bigDec, $[#1]", "Some\nNew\n    Lines\t" + "\tNo!!!!");
            
            pa.log(Level.INFO, "More data");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
