/*
 * Attribute-type facet that maps an entity attribute to one database column with a value type and
 * a size. The support builders look up the owning entity type's JdbcEntityType facet, default the
 * column name to the attribute name, then add this facet and a "jdbc:" key to the attribute type.
 * For each attribute, toValueFacet creates a JdbcValueAttribute that reads its column through
 * colType.
 */
package com.alvefen.support.db.jdbc.support.attr;

import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.facets.AttributeFacetKey;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.db.entity.DbValueType;
import com.alvefen.support.db.jdbc.support.JdbcAttributeType;
import com.alvefen.support.db.jdbc.support.JdbcEntityType;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class JdbcValueAttributeType extends JdbcAttributeType<JdbcValueAttribute> {
	public static final @NonNull JavaType<@UnknownKeyFor @NonNull @Initialized JdbcValueAttributeType> type=JavaType.forClass(JdbcValueAttributeType.class);
	public static final @NonNull AttributeFacetKey<Object,JdbcValueAttributeType,JdbcValueAttribute> facetKey
			= new AttributeFacetKey<Object, JdbcValueAttributeType, JdbcValueAttribute>(JdbcAttributeType.facetKey,type,JdbcValueAttribute.type,null);

	private final @NonNull JdbcEntityType jdbcEntityType;
	private final @NonNull String colName;
	/**
	 * Held as DbValueType<Object> so read values can be passed on as plain Objects.
	 */
	final @NonNull DbValueType<Object> colType;
	final @NonNull AttributeWrapperType<Object, Object> rawAttrWrapperType;
	private final @UnknownKeyFor @NonNull @Initialized int colSize;
	
	
	private JdbcValueAttributeType(@NonNull JdbcEntityType jdbcEntityType, @NonNull AttributeType<?> attrType, @NonNull DbValueType<?> colType, @NonNull String colName, int colSize) {
		super(attrType);
		this.jdbcEntityType=jdbcEntityType;
		this.colName=colName;
		// Unchecked widening of the column type; rawAttrWrapperType is built from the same column
		// type.
		this.colType=(DbValueType<Object>) colType;
		this.colSize=colSize;
		this.rawAttrWrapperType = new AttributeWrapperType<>(attrType,(DbValueType<Object>)colType);
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printValueLine(colType)
				.printValueLine(colName)
				.done().toString();
	}


	public int colSize() {
		return colSize;
	}
	public @NonNull String colName() {
		return colName;
	}
	public @NonNull DbValueType<?> colType() {
		return colType;
	}

	@Override
	public @NonNull JavaType<? extends JdbcValueAttributeType> type() {
		return type;
	}

	@Override
	public @NonNull AttributeFacetKey<Object, JdbcValueAttributeType, JdbcValueAttribute> facetKey() {
		return facetKey;
	}
		

	@Override
	public @Nullable JdbcValueAttribute toValueFacet(@NonNull Attribute<Object> attr) {
		return new JdbcValueAttribute(this,attr);
	}

	public static @NonNull AttributeTypeBuilder support(@NonNull DbValueType<?> colType, int colSize) { 
		// A null column name makes the builder fall back to the attribute name.
		return support(colType,null,colSize);
	}

	
	public static @NonNull AttributeTypeBuilder support(@NonNull DbValueType<?> colType, @Nullable String rawColName, int colSize) { 
		return new AttributeTypeBuilder() {
			@Override
			public void build(@NonNull AttributeType<?> attrType) {
				// Expects the owning entity type to already carry a JdbcEntityType facet.
				@NonNull JdbcEntityType jdbcEntityType = attrType.entityType().getFacet(JdbcEntityType.facetKey);
				// With rawColName null and attribute name "customerId", the column name becomes
				// "customerId".
				@NonNull String colName=CommonUtil.firstNonNull(rawColName, attrType.attributeName());

				@NonNull JdbcValueAttributeType dbAttr
					= new JdbcValueAttributeType(jdbcEntityType,attrType,colType,colName,colSize);
				attrType.addFacet(dbAttr);
				// Only the key is lowercased: column "customerId" gives key "jdbc:customerid",
				// while colName keeps its case.
				attrType.addKeys("jdbc:"+dbAttr.colName().toLowerCase());
			}
		};
	}
}
