/*
 * Defines the entity type for one row of primary-key metadata, exposed as the singleton type. init
 * attaches bean-wrapper generation for PrimaryKeyMeta, text support and JDBC support, and each
 * attribute field adds itself with a Java type, a text value type and a JDBC column label. The
 * labels TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, KEY_SEQ and PK_NAME match the columns of
 * JDBC's DatabaseMetaData.getPrimaryKeys result; table name, column name and key sequence carry
 * ValueRequired. pkComparator sorts wrapper instances so the columns of each key come together in
 * key order.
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

public class PrimaryKeyMetaModel
    extends EntityType {
  /**
   * Declared before type so it is already set when the singleton's constructor runs the attribute
   * initializers that read it; swapping the two would pass null to beanSupport and
   * beanAttrSupport.
   */
  private static final @NonNull MultiPartName wrapper = new MultiPartName("PrimaryKeyMeta");

  public static final @NonNull PrimaryKeyMetaModel type = new PrimaryKeyMetaModel();

  private PrimaryKeyMetaModel() {
    // Qualified name of the entity type; the wrapper's short name is kept separately in wrapper.
    super(new MultiPartName("sasupport", "db", "jdbc", "PrimaryKeyMeta"));
  }

  @Override
  protected void init() {
    // The JDBC support is named jdbc.DatabaseMetaData._pk, apart from the entity type's own name.
    include(WrapperClassFile.beanSupport(wrapper, 1))
        .include(TextEntityType.support())
        .include(JdbcEntityType.support(new MultiPartName("jdbc", "DatabaseMetaData", "_pk")));
  }

  /**
    * Catalog name.  null if not applicable to the data source.
    */
  public final @NonNull AttributeType<@NonNull String> catalogName =
      addAttribute("catalogName", JavaTypes.string)
          .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
          .include(TextValueAttributeType.support(TextValueTypes.string))
          .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_CAT", 0))
      ;

  /**
    * Schema name.  null if not applicable to the data source.
    */
  public final @NonNull AttributeType<@NonNull String> schemaName =
      addAttribute("schemaName", JavaTypes.string)
          .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
          .include(TextValueAttributeType.support(TextValueTypes.string))
          .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_SCHEM", 0))
      ;

  /**
    * The name of the table that owns the primary key.
    */
  public final @NonNull AttributeType<@NonNull String> tableName =
      addAttribute("tableName", JavaTypes.string)
          .include(ValueRequired.support)
          .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
          .include(TextValueAttributeType.support(TextValueTypes.string))
          .include(JdbcValueAttributeType.support(DbValueTypes.string, "TABLE_NAME", 0))
      ;

  /**
   * The name of the column that is part of the primary key.
   */
  public final @NonNull AttributeType<@NonNull String> columnName =
      addAttribute("columnName", JavaTypes.string)
          .include(ValueRequired.support)
          .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
          .include(TextValueAttributeType.support(TextValueTypes.string))
          .include(JdbcValueAttributeType.support(DbValueTypes.string, "COLUMN_NAME", 0))
      ;

  /**
   * The sequence number of the column in the primary key starting with 1.
   */
  public final @NonNull AttributeType<@NonNull Integer> keySeq =
      addAttribute("keySeq", JavaTypes.int32)
          .include(ValueRequired.support)
          .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
          .include(TextValueAttributeType.support(TextValueTypes.string))
          .include(JdbcValueAttributeType.support(DbValueTypes.int32, "KEY_SEQ", 0))
      ;

  /**
   * Name of the primary key.
   * null if the data source does not provide one.
   */
  public final @NonNull AttributeType<@NonNull String> pkName =
      addAttribute("pkName", JavaTypes.string)
          .include(WrapperClassFile.beanAttrSupport(wrapper, 1, 496))
          .include(TextValueAttributeType.support(TextValueTypes.string))
          .include(JdbcValueAttributeType.support(DbValueTypes.string, "PK_NAME", 0))
      ;

  /**
   * Orders by primary key name (unnamed keys as "_pk"), then by key sequence.
   */
  public static final @NonNull Comparator<@NonNull PrimaryKeyMeta> pkComparator =
      new Comparator<PrimaryKeyMeta>() {
        @Override
        public int compare(@NonNull PrimaryKeyMeta pk1, @NonNull PrimaryKeyMeta pk2) {
          // A missing key name counts as "_pk", so unnamed keys group together; "PK_ORDERS" sorts
          // before "_pk" because 'P' is 0x50 and '_' is 0x5F.
          @NonNull String n1 = CommonUtil.firstNonNull(pk1.tryGetPkName(), "_pk");
          @NonNull String n2 = CommonUtil.firstNonNull(pk2.tryGetPkName(), "_pk");
          // String.compareTo is case-sensitive, so "pk_a" and "PK_A" form separate groups.
          int diff = n1.compareTo(n2);
          if (diff != 0)
            return diff;

          // Reached only for equal names; getKeySeq is declared non-null and the model requires
          // keySeq.
          @NonNull Integer s1 = pk1.getKeySeq();
          @NonNull Integer s2 = pk2.getKeySeq();
          // Integer.compareTo avoids the overflow that subtracting the two values could cause;
          // sequences 1 and 2 give a negative result, so column 1 comes first.
          return s1.compareTo(s2);
        }
      };
}
