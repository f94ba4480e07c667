/*
 * Models one row of foreign-key metadata, as JDBC's DatabaseMetaData reports it, as an entity
 * type. Each attribute pairs a Java value type with the result-set column it is read from (such as
 * PKTABLE_NAME or KEY_SEQ), a text form, and a bean accessor on the ForeignKeyMeta wrapper. The
 * private constructor builds a single shared instance, type, and its field initialisers register
 * the attributes in declaration order. fkComparator then sorts the wrapped rows so the columns of
 * each key sit together.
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
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueTypes;
import com.alvefen.support.db.jdbc.support.JdbcEntityType;
import com.alvefen.support.db.jdbc.support.attr.JdbcValueAttributeType;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ForeignKeyMetaModel extends EntityType {

	/**
	 * Shared by init() and every attribute's beanAttrSupport, so the bean class and its accessors
	 * are named alike. It must stay declared above type: static fields initialise in textual
	 * order, and constructing type runs the attribute initialisers that read it, which would
	 * otherwise see null.
	 */
	private static final @NonNull MultiPartName wrapper = new MultiPartName("ForeignKeyMeta");

	/**
	 * Private so that type is the only instance; the four-part name passed to the superclass
	 * identifies this entity type.
	 */
	private ForeignKeyMetaModel() {
		super(new MultiPartName("sasupport","db","jdbc","ForeignKeyMeta"));
	}

	public static final @NonNull ForeignKeyMetaModel type = new ForeignKeyMetaModel();

	@Override
	protected void init() {
		// Adds the type-level supports: bean wrapper generation, JDBC reading under the name parts
		// jdbc, DatabaseMetaData and _fk, and text conversion; each include returns the object the
		// next one is called on.
		include(WrapperClassFile.beanSupport(wrapper, 1))
			.include(JdbcEntityType.support(new MultiPartName("jdbc","DatabaseMetaData","_fk")))
			.include(TextEntityType.support());
	}

	/**
	 * Catalog and schema carry no ValueRequired, unlike the table and column names, so a row need
	 * not hold a value for them; the same holds for fkTableCatalog and fkTableSchema.
	 */
	public final @NonNull AttributeType<@NonNull String> pkTableCatalog = addAttribute("pkTableCatalog", JavaTypes.string)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"PKTABLE_CAT",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	public final @NonNull AttributeType<@NonNull String> pkTableSchema = addAttribute("pkTableSchema", JavaTypes.string)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"PKTABLE_SCHEM",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	/**
	 * ValueRequired marks the name columns that every row must supply; pkColumnName, fkTableName
	 * and fkColumnName follow the same pattern.
	 */
	public final @NonNull AttributeType<@NonNull String> pkTableName = addAttribute("pkTableName", JavaTypes.string)
			.include(ValueRequired.support)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"PKTABLE_NAME",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	public final @NonNull AttributeType<@NonNull String> pkColumnName = addAttribute("pkColumnName", JavaTypes.string)
			.include(ValueRequired.support)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"PKCOLUMN_NAME",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	public final @NonNull AttributeType<@NonNull String> fkTableCatalog = addAttribute("fkTableCatalog", JavaTypes.string)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"FKTABLE_CAT",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	public final @NonNull AttributeType<@NonNull String> fkTableSchema = addAttribute("fkTableSchema", JavaTypes.string)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"FKTABLE_SCHEM",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	public final @NonNull AttributeType<@NonNull String> fkTableName = addAttribute("fkTableName", JavaTypes.string)
			.include(ValueRequired.support)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"FKTABLE_NAME",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	public final @NonNull AttributeType<@NonNull String> fkColumnName = addAttribute("fkColumnName", JavaTypes.string)
			.include(ValueRequired.support)
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"FKCOLUMN_NAME",0))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496));

	/**
	 * Read from KEY_SEQ as a DB int32; it gives the column's position within its key and is the
	 * second sort key in fkComparator.
	 */
	public final @NonNull AttributeType<@NonNull Integer> keySeq = addAttribute("keySeq", JavaTypes.int32)
			.include(ValueRequired.support)
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(JdbcValueAttributeType.support(DbValueTypes.int32,"KEY_SEQ",0));

	/**
	 * The metadata holds this rule as an int32, which is matched against JdbcMetaCascadeRule's
	 * jdbcCode through the int32 converter on its type; deleteRule works the same way, and so does
	 * deferrability through JdbcMetaDeferrability.
	 */
	public final @NonNull AttributeType<@NonNull JdbcMetaCascadeRule> updateRule = addAttribute("updateRule", JdbcMetaCascadeRule.type)
			.include(ValueRequired.support)
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(JdbcValueAttributeType.support(DbValueTypes.int32,"UPDATE_RULE",0));

	public final @NonNull AttributeType<@NonNull JdbcMetaCascadeRule> deleteRule = addAttribute("deleteRule", JdbcMetaCascadeRule.type)
			.include(ValueRequired.support)
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(JdbcValueAttributeType.support(DbValueTypes.int32,"DELETE_RULE",0));

	/**
	 * fkName and pkName are optional, and fkComparator falls back from one to the other when it
	 * orders rows.
	 */
	public final @NonNull AttributeType<@NonNull String> fkName = addAttribute("fkName", JavaTypes.string)
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"FK_NAME",0));

	public final @NonNull AttributeType<@NonNull String> pkName = addAttribute("pkName", JavaTypes.string)
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(JdbcValueAttributeType.support(DbValueTypes.string,"PK_NAME",0));

	public final @NonNull AttributeType<@NonNull JdbcMetaDeferrability> deferrability = addAttribute("deferrability", JdbcMetaDeferrability.type)
			.include(ValueRequired.support)
			.include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
			.include(TextValueAttributeType.support(TextValueTypes.string))
			.include(JdbcValueAttributeType.support(DbValueTypes.int32,"DEFERRABILITY",0));

	/**
	 * Orders by name first and only then by KEY_SEQ, so the columns of one key stay together in
	 * sequence order.
	 */
	public static final @NonNull Comparator<@NonNull ForeignKeyMeta> fkComparator = new Comparator<>() {
		// Example: a row with no fkName and pkName PK_A sorts under PK_A, and two rows both named
		// FK_X with keySeq 2 and 1 come out as 1 before 2. Rows with neither name both become
		// "_fk" and are then ordered by keySeq alone.
		@Override public int compare(final @NonNull ForeignKeyMeta fk1, final @NonNull ForeignKeyMeta fk2) {
			@NonNull String n1 = CommonUtil.firstNonNull(fk1.tryGetFkName(),fk1.tryGetPkName(),"_fk");
			@NonNull String n2 = CommonUtil.firstNonNull(fk2.tryGetFkName(),fk2.tryGetPkName(),"_fk");
			// String.compareTo is case-sensitive and compares by UTF-16 code unit, so "Zeta" sorts
			// before "alpha".
			int diff = n1.compareTo(n2);
			if (diff != 0)
				return diff;

			// keySeq is required, so the plain getters are used here rather than the try variants
			// used for the names.
			@NonNull Integer s1 = fk1.getKeySeq();
			@NonNull Integer s2 = fk2.getKeySeq();
			diff = s1.compareTo(s2);
			if (diff != 0)
				return diff;

			return 0;
		}
	};
}
