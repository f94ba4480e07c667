/*
 * Describes one row of the column metadata returned by JDBC's DatabaseMetaData.getColumns, with
 * one attribute per standard result column from TABLE_CAT to IS_GENERATEDCOLUMN. A single shared
 * instance is built through the private constructor. init adds entity-level bean-wrapper, text and
 * JDBC support. Each public field registers an attribute through addAttribute and chains the
 * matching attribute-level supports. All bean supports target the same ColumnMeta wrapper name,
 * and each JDBC mapping is keyed by a result-column label, so a field's position sets only its
 * registration order.
 */
package com.alvefen.support.db.jdbc.model;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.support.db.entity.DbValueTypes;
import com.alvefen.support.db.jdbc.support.JdbcEntityType;
import com.alvefen.support.db.jdbc.support.attr.JdbcValueAttributeType;

import java.lang.reflect.Modifier;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Each attribute field below is an AttributeType built during instance initialization, so the
 * fields are final members of the singleton rather than static constants.
 */
public class ColumnMetaModel extends EntityType {
	/**
	 * Shared by init and by each attribute's beanAttrSupport, so the entity and all its bean
	 * properties name one wrapper. It is declared before type because static initializers run in
	 * textual order, and the instance built for type reads this field while its attribute fields
	 * initialize.
	 */
	private static final @NonNull MultiPartName wrapper = new MultiPartName("ColumnMeta");
	
	/**
	 * The only instance, since the constructor is private; other code reaches attributes through
	 * it, for example ColumnMetaModel.type.columnName.
	 */
	public static final @NonNull ColumnMetaModel type = new ColumnMetaModel();
	/**
	 * Passes the four-part entity name to EntityType; the attribute fields below initialize only
	 * after this super call returns, in declaration order.
	 */
	private ColumnMetaModel() {
		super(new MultiPartName("sasupport","db","jdbc","ColumnMeta"));
	}
	
	/**
	 * Adds the entity-level counterparts of the three supports each attribute below chains: the
	 * public bean wrapper, text support, and JDBC support tied to the multi-part name jdbc,
	 * DatabaseMetaData, _column.
	 */
	@Override
	protected void init() {
		include(WrapperClassFile.beanSupport(wrapper, Modifier.PUBLIC))
			.include(TextEntityType.support())
			.include(JdbcEntityType.support(
				new MultiPartName("jdbc","DatabaseMetaData","_column")));
	}
	
	/**
	 * Each attribute follows this chain: addAttribute with a Java type, then public bean support
	 * on the shared wrapper, then a text value type, then a JDBC value type with the metadata
	 * column label. The numbers 496 and 0 repeat unchanged in every attribute.
	 */
	public final @NonNull AttributeType<String> catalogName =
			addAttribute("catalogName", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"TABLE_CAT", 0));

	public final @NonNull AttributeType<String> schemaName =
			addAttribute("schemaName", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"TABLE_SCHEM", 0));

	public final @NonNull AttributeType<String> tableName =
			addAttribute("tableName", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"TABLE_NAME", 0));

	public final @NonNull AttributeType<String> columnName =
			addAttribute("columnName", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"COLUMN_NAME", 0));

	/**
	 * Held as JdbcColumnType on the Java side, while the text and JDBC supports both use the
	 * string value types; sourceDataType below follows the same pattern.
	 */
	public final @NonNull AttributeType<JdbcColumnType> dataType =
			addAttribute("dataType", JdbcColumnType.type)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"DATA_TYPE", 0));

	public final @NonNull AttributeType<String> typeName =
			addAttribute("typeName", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"TYPE_NAME", 0));

	/**
	 * Integer-valued metadata uses int32 for both the Java and JDBC value types and the decimal
	 * text type; decimalDigits, radix, charOctetLength and ordinalPosition repeat this
	 * combination.
	 */
	public final @NonNull AttributeType<Integer> columnSize =
			addAttribute("columnSize", JavaTypes.int32)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.decimal))
				.include(JdbcValueAttributeType.support(DbValueTypes.int32,"COLUMN_SIZE", 0));

	/**
	 * Unlike columnSize, this attribute is a string throughout, in its Java, text and JDBC value
	 * types.
	 */
	public final @NonNull AttributeType<String> bufferLength =
			addAttribute("bufferLength", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"BUFFER_LENGTH", 0));

	public final @NonNull AttributeType<Integer> decimalDigits =
			addAttribute("decimalDigits", JavaTypes.int32)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.decimal))
				.include(JdbcValueAttributeType.support(DbValueTypes.int32,"DECIMAL_DIGITS", 0));

	/**
	 * The field name differs from its label NUM_PREC_RADIX; the JDBC support is given the label
	 * string, not the field name.
	 */
	public final @NonNull AttributeType<Integer> radix =
			addAttribute("radix", JavaTypes.int32)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.decimal))
				.include(JdbcValueAttributeType.support(DbValueTypes.int32,"NUM_PREC_RADIX", 0));

	/**
	 * Typed as JdbcNullable, a different type from the JdbcBooleanFlag used by isNullable, though
	 * both hold nullability columns of the same row; the text and JDBC value types are string.
	 */
	public final @NonNull AttributeType<JdbcNullable> nullable =
			addAttribute("nullable", JdbcNullable.type)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"NULLABLE", 0));

	public final @NonNull AttributeType<String> remarks =
			addAttribute("remarks", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"REMARKS", 0));

	public final @NonNull AttributeType<String> columnDef =
			addAttribute("columnDef", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"COLUMN_DEF", 0));

	public final @NonNull AttributeType<Integer> charOctetLength =
			addAttribute("charOctetLength", JavaTypes.int32)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.decimal))
				.include(JdbcValueAttributeType.support(DbValueTypes.int32,"CHAR_OCTET_LENGTH", 0));

	public final @NonNull AttributeType<Integer> ordinalPosition =
			addAttribute("ordinalPosition", JavaTypes.int32)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.decimal))
				.include(JdbcValueAttributeType.support(DbValueTypes.int32,"ORDINAL_POSITION", 0));

	/**
	 * The three flag attributes, isNullable, isAutoIncrement and isGenerated, share the
	 * JdbcBooleanFlag Java type with string text and JDBC value types.
	 */
	public final @NonNull AttributeType<JdbcBooleanFlag> isNullable =
			addAttribute("isNullable", JdbcBooleanFlag.type)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"IS_NULLABLE", 0));

	public final @NonNull AttributeType<JdbcBooleanFlag> isAutoIncrement =
			addAttribute("isAutoIncrement", JdbcBooleanFlag.type)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"IS_AUTOINCREMENT", 0));

	/**
	 * The field name and label differ here: the label is IS_GENERATEDCOLUMN.
	 */
	public final @NonNull AttributeType<JdbcBooleanFlag> isGenerated =
			addAttribute("isGenerated", JdbcBooleanFlag.type)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"IS_GENERATEDCOLUMN", 0));

	public final @NonNull AttributeType<String> scopeCatalog =
			addAttribute("scopeCatalog", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"SCOPE_CATALOG", 0));

	public final @NonNull AttributeType<String> scopeSchema =
			addAttribute("scopeSchema", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"SCOPE_SCHEMA", 0));

	public final @NonNull AttributeType<String> scopeTable =
			addAttribute("scopeTable", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"SCOPE_TABLE", 0));

	/**
	 * Reuses JdbcColumnType, the same Java type as dataType, with string text and JDBC value
	 * types.
	 */
	public final @NonNull AttributeType<JdbcColumnType> sourceDataType =
			addAttribute("sourceDataType", JdbcColumnType.type)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"SOURCE_DATA_TYPE", 0));

	public final @NonNull AttributeType<String> sqlDataType =
			addAttribute("sqlDataType", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"SQL_DATA_TYPE", 0));

	/**
	 * The label is SQL_DATETIME_SUB, which differs from the field name. As with radix and
	 * isGenerated, renaming the Java field changes neither the attribute name string passed to
	 * addAttribute nor the JDBC mapping.
	 */
	public final @NonNull AttributeType<String> sqlDataTypeSub =
			addAttribute("sqlDataTypeSub", JavaTypes.string)
				.include(WrapperClassFile.beanAttrSupport(wrapper, Modifier.PUBLIC, 496))
				.include(TextValueAttributeType.support(TextValueTypes.string))
				.include(JdbcValueAttributeType.support(DbValueTypes.string,"SQL_DATETIME_SUB", 0));
}
