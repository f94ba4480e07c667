/*
 * Defines the schema of a log-system entity in the system catalog. It has a handler type built
 * from a string name, a map type from strings to handlers, and an entity type with four
 * attributes: name, format, config and levels. Each attribute can be read and written through both
 * the SSD and the JSON simple serialization supports. Static fields initialise in source order, so
 * entityType exists before the attribute builders call entityType.builder(), and the closing
 * static block registers the type only after all four attributes are attached.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.InitialValue;
import com.alvefen.core.serialization.json.JsonSimpleAttribute;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.type.CollectionType;
import com.alvefen.core.type.MapType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.logging.Handler;

import org.checkerframework.checker.nullness.qual.NonNull;

public class LogSystemModel {
    public static final @NonNull Type<Handler> logHandler = SimpleJavaType.builder(Handler.class)
            .convertsFrom((ctx, t, name)-> {
                switch(name) {
                case "stdout": return new SaConsoleHandler(System.out);
                case "stderr": return new SaConsoleHandler(System.err);
                default: throw new NoSuchElementException("LogHandler[" + name + "]");
                }
            }, Types.string)
            .register();
    
    /**
     * Values are typed with logHandler, so that field must be initialised above this one.
     */
    public static final @NonNull MapType<String, Handler, HashMap<String, Handler>> logHandlerMap
    = MapType.hashMap.of(Types.string, logHandler);
    
    /**
     * typeBeingBuilt hands back the type before it is registered, so the attribute fields below
     * can still add to it.
     */
    public static final EntityType entityType = SystemCatalog
            .model
            .builder()
            .addEntity(LogSystemModel.class)
            .declaration(LogSystemModel.class, "entityType")
            .include(SsdSimpleEntity.support())
            .include(JsonSimpleEntity.support())
            .typeBeingBuilt();
    
    public static final AttributeType<String> name = entityType
            .builder()
            .addAttribute("name", Types.string, 20200113L, Long.MAX_VALUE)
            .include(SsdSimpleAttribute.support())
            .include(JsonSimpleAttribute.support())
            .done();

    public static final AttributeType<String> format = entityType
            .builder()
            .addAttribute("format", Types.string, 20200113L, Long.MAX_VALUE)
            .include(SsdSimpleAttribute.support())
            .include(JsonSimpleAttribute.support())
            .include(InitialValue.support("%1$tF %1$tT %4$-7s: [%3$s] %5$s%n"))
            .done();

    public static final AttributeType<ArrayList<LogSystemConfig>> config = entityType
            .builder()
            .addAttribute("config", CollectionType.arrayList.of(LogSystemConfig.type), 20200901L, Long.MAX_VALUE)
            .include(SsdSimpleAttribute.support())
            .include(JsonSimpleAttribute.support())
            .done();
            
    /**
     * Each entry is a comma-separated list of logger=level pairs, and SaLogSystem's constructor
     * parses it.
     */
    public static final AttributeType<String[]> levels = entityType
            .builder()
            .addAttribute("levels", Types.string.arrayOf(), 20200901L, Long.MAX_VALUE)
            .include(SsdSimpleAttribute.support())
            .include(JsonSimpleAttribute.support())
            .done();
    
    static {
        // Runs after every attribute field because static initialisers execute in source order;
        // placing this block above them would register the type before its attributes were added.
        entityType.builder()
            .register();
    }
        
}
