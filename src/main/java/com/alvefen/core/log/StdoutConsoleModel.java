/*
 * Declares the entity type behind StdoutConsole with SSD and JSON support, and its three
 * attributes, each with SSD support. path is a string made required by the NotNull facet, matching
 * the getValidValue read in StdoutConsole. level and format may be absent, and a missing format
 * selects default console formatting.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.NotNull;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class StdoutConsoleModel {
    public static final EntityType entityType =  SystemCatalog.model
        .builder()
        .addEntity(StdoutConsoleModel.class)
        .declaration(StdoutConsoleModel.class, "entityType")
        .include(SsdSimpleEntity.support())
        .include(JsonSimpleEntity.support())
        .typeBeingBuilt();

    public static final AttributeType<@NonNull String> path = entityType
        .builder()
        .addAttribute("path", Types.string, 20200901L, Long.MAX_VALUE)
        .include(SsdSimpleAttribute.support())
        .include(NotNull.support())
        .done();

    public static final AttributeType<@Nullable Level> level = entityType
        .builder()
        .addAttribute("level", Level.type, 20200901L, Long.MAX_VALUE)
        .include(SsdSimpleAttribute.support())
        .done();

    public static final AttributeType<@Nullable String> format = entityType
        .builder()
        .addAttribute("format", Types.string, 20201205L, Long.MAX_VALUE)
        .include(SsdSimpleAttribute.support())
        .done();

    static {
        // Static initializers run in textual order, so the type is registered only after all three
        // attributes have been added to it.
        entityType.builder().register();
    }
}
