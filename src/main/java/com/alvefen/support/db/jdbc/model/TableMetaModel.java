/*
 * Describes one row of JDBC table metadata as a single entity type whose column labels match those
 * of DatabaseMetaData.getTables, such as TABLE_CAT, TABLE_NAME and REF_GENERATION. Each attribute
 * is registered through addAttribute and given the same three concerns that init adds at entity
 * level: a JDBC column mapping, a text mapping and bean-wrapper support under the shared wrapper
 * name. The single instance is exposed as type.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.entity.handler.ValueRequired;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.support.db.entity.DbValueTypes;
import com.alvefen.support.db.jdbc.support.JdbcEntityType;
import com.alvefen.support.db.jdbc.support.attr.JdbcValueAttributeType;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Suppresses one Checker Framework warning kind for the whole class rather than member by member.
 */
@SuppressWarnings("methodref.receiver.bound.invalid")
public class TableMetaModel
    extends EntityType {

    /**
     * Must stay above type, because static fields initialize in textual order and creating type
     * runs the instance initializers below, which read wrapper; declared later, they would see
     * null.
     */
    private static final @NonNull MultiPartName wrapper = new MultiPartName("TableMeta");

    /**
     * Private so that type is the only instance; the four-part name passed up identifies this
     * entity type.
     */
    private TableMetaModel() {
        super(new MultiPartName("sasupport", "db", "jdbc", "TableMeta"));
    }

    public static final @NonNull TableMetaModel type = new TableMetaModel();

    @Override
    protected void init() {
        // Entity-level facets: bean-wrapper support under the shared wrapper name, text support,
        // and JDBC support tied to the name jdbc.DatabaseMetaData._tables.
        include(WrapperClassFile.beanSupport(TableMetaModel.wrapper, 1))
            .include(TextEntityType.support())
            .include(JdbcEntityType.support(new MultiPartName("jdbc", "DatabaseMetaData", "_tables")));
    }

    /**
     * The numeric arguments to beanAttrSupport and JdbcValueAttributeType.support are identical
     * for every attribute here, so a new attribute should copy them unchanged. getTables may
     * return null for TABLE_CAT, so this attribute has no ValueRequired facet.
     */
    public final @NonNull AttributeType<String> catalogName =
        addAttribute("catalogName", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_CAT", 0));

    public final @NonNull AttributeType<String> schemaName =
        addAttribute("schemaName", JavaTypes.string)
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_SCHEM", 0));

    /**
     * tableName and tableType are the only attributes marked ValueRequired; getTables allows null
     * in the other columns mapped here.
     */
    public final @NonNull AttributeType<String> tableName =
        addAttribute("tableName", JavaTypes.string)
            .include(ValueRequired.support)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_NAME", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    /**
     * The column and text forms are plain strings, while the attribute's Java value is a
     * JdbcTableType.
     */
    public final @NonNull AttributeType<JdbcTableType> tableType =
        addAttribute("tableType", JdbcTableType.type)
            .include(ValueRequired.support)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_TYPE", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    public final @NonNull AttributeType<String> remarks =
        addAttribute("remarks", JavaTypes.string)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "REMARKS", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    public final @NonNull AttributeType<String> typesCatalog =
        addAttribute("typesCatalog", JavaTypes.string)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TYPE_CAT", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    public final @NonNull AttributeType<String> typesSchema =
        addAttribute("typesSchema", JavaTypes.string)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TYPE_SCHEM", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    public final @NonNull AttributeType<String> typeName =
        addAttribute("typeName", JavaTypes.string)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "TYPE_NAME", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    /**
     * The field name is shorter than the column label; the JDBC facet carries the exact label
     * SELF_REFERENCING_COL_NAME.
     */
    public final @NonNull AttributeType<String> selfRefColumnName =
        addAttribute("selfRefColumnName", JavaTypes.string)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "SELF_REFERENCING_COL_NAME", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

    public final @NonNull AttributeType<String> selfRefGeneration =
        addAttribute("selfRefGeneration", JavaTypes.string)
            .include(JdbcValueAttributeType.support(DbValueTypes.string, "REF_GENERATION", 0))
            .include(TextValueAttributeType.support(TextValueTypes.string))
            .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));
}
