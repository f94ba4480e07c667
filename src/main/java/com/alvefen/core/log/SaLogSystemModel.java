/*
 * Entity schema for SaLogSystem. It holds a registered entity type with a name, a format with a
 * default pattern, a list of LogSystemConfig and an array of level strings. Each attribute
 * supports both SSD and JSON simple serialization. Fields initialise in source order, so
 * entityType exists before the attribute builders run, and the static block registers the type
 * last.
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
import com.alvefen.core.type.Types;

import java.util.ArrayList;

public class SaLogSystemModel {
    public static final EntityType entityType = SystemCatalog
            .model
            .builder()
            .addEntity(SaLogSystemModel.class)
            .declaration(SaLogSystemModel.class, "entityType")
            .include(SsdSimpleEntity.support())
            .include(JsonSimpleEntity.support())
            .typeBeingBuilt();
    
    /**
     * The SaLogSystem constructor reads this as a nullable display name.
     */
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

    /**
     * The SaLogSystem constructor calls config on each element, in list order, with its log
     * context.
     */
    public static final AttributeType<ArrayList<LogSystemConfig>> config = entityType
            .builder()
            .addAttribute("config", CollectionType.arrayList.of(LogSystemConfig.type), 20200901L, Long.MAX_VALUE)
            .include(SsdSimpleAttribute.support())
            .include(JsonSimpleAttribute.support())
            .done();
            
    public static final AttributeType<String[]> levels = entityType
            .builder()
            .addAttribute("levels", Types.string.arrayOf(), 20200901L, Long.MAX_VALUE)
            .include(SsdSimpleAttribute.support())
            .include(JsonSimpleAttribute.support())
            .done();
    
    static {
        // Runs after the attribute fields because static initialisers follow source order, so the
        // type is registered with all four attributes in place.
        entityType.builder()
            .register();
    }
    
}
