/*
 * Type-level database facet for an entity type. The process step fills dbAttrTypes with every
 * attribute type that yields a database attribute facet, and each DbEntityBase reads that list
 * when it is built. Outside this class and its subclasses, the list is exposed read-only. print
 * renders the facet as a one-line summary, or with an indented attribute listing, depending on the
 * level.
 */
package com.alvefen.support.db.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class DbEntityBaseType<VF extends DbEntityBase> extends TypeFacet<EntityType, Entity, VF> implements Typed<DbEntityBaseType<?>> {

	protected final @NonNull Logger logger;
	
	public static final @NonNull JavaType<DbEntityBaseType<DbEntityBase>> type = JavaType.forClass(DbEntityBaseType.class);
	
	/**
	 * Each DbEvent built for entities of this type copies this field; null means no listener is
	 * called.
	 */
	protected @Nullable DbEventListener listener;
	
	public static final @NonNull TypeFacetKey<EntityType,Entity,DbEntityBaseType<DbEntityBase>,DbEntityBase> facetKey = 
			new TypeFacetKey<>(type,DbEntityBase.type,null);
	
	protected final @NonNull EntityType entityType;
	
	protected final @NonNull ArrayList<@NonNull DbAttributeType<?>> dbAttrTypes = new ArrayList<>();
	
	protected DbEntityBaseType(@NonNull EntityType entityType) {
		this.logger = Logger.valueOf(getClass());
		this.entityType = entityType;
	}
	
	public @NonNull EntityType entityType() { return entityType; }
	
	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		for (AttributeType<?> attrType : entityType.attributes()) {
			// Attribute types whose facet lookup returns null are not database attributes and are
			// left out.
			@Nullable DbAttributeType<?> textAttrType = attrType.tryGetOrCreateFacet(DbAttributeType.facetKey);
			if(textAttrType != null) {
				dbAttrTypes.add(textAttrType);
			}
		}
		// Trimmed after the scan to release spare capacity.
		dbAttrTypes.trimToSize();
	}
	
	public @NonNull List<@NonNull DbAttributeType<?>> dbAttrTypes() {
		return Collections.unmodifiableList(dbAttrTypes); 
	}
	
	/**
	 * Count of database attribute types; it is zero until process has run.
	 */
	public int size() { return dbAttrTypes.size(); }

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("entityType", entityType)
				.done()
				.toString();
	}
	
	@Override
	public @NonNull Type<? extends DbEntityBaseType<?>> type() {
		return type;
	}
	
	@Override
	public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull Level level) {
		// At INFO or above, only the summary is printed. Below INFO, each attribute type is
		// printed at the same level under an underlined "Attributes" heading, indented.
		if(level.greaterThanOrEqualTo(Level.INFO)) {
			writer.print(toString());
		}
		else {
			writer.println(toString());
			writer.startFormat(Indent.format);
			writer.startStyle(ConsoleStyle.Underline.on)
				.println("Attributes");
			for (DbAttributeType<?> attrType : dbAttrTypes) {
				writer.println(level,attrType);
			}
			writer.println();
			// Closes the indent opened by startFormat above.
			writer.endFormat();
		}
	}
}
