/*
 * Describes a route from a base entity type through a chain of attribute types, kept in step with
 * a MultiPartName of their names. A path is built either by appending one attribute at a time or
 * by resolving a dotted name against the base entity. Resolving follows each intermediate
 * attribute's value type, or a typed collection's element type, into the next entity type.
 * Equality and hashing use only the base entity and the name path, not the resolved attribute
 * list.
 */
package com.alvefen.core.entity;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.CollectionUtil;
import com.alvefen.core.util.collection.TypedCollectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A navigation path into nested attributes of an EntityType.
 */
public class AttributePath implements TextPrintable {
	private final EntityType baseEntity;
	/**
	 * Each constructor keeps attributes in the same order as the parts of path, which lets print
	 * pair path.part(idx) with attributes.get(idx).
	 */
	private final List<AttributeType<?>> attributes;
	private final MultiPartName path;

	public AttributePath(EntityType baseEntity) {
		this.baseEntity = baseEntity;
		path = MultiPartName.emptyName;
		this.attributes = Collections.emptyList();
	}

	/**
	 * Stores the list as given; removeLast passes a subList view of the parent's list here.
	 */
	private AttributePath(
			EntityType baseEntity,
			List<AttributeType<?>> attributes,
			MultiPartName path) {
		this.baseEntity = baseEntity;
		this.attributes = attributes;
		this.path = path;
	}

	public AttributePath(AttributePath parent,AttributeType<?> toAdd) {
		this.baseEntity = parent.baseEntity;
		this.path = parent.path.append(toAdd.attributeName());
		// Copies the parent's list with room for one more entry, so appending never alters the
		// parent.
		ArrayList<AttributeType<?>> attributes = new ArrayList<AttributeType<?>>(parent.attributes.size()+1);
		attributes.addAll(parent.attributes);
		attributes.add(toAdd);
		this.attributes = CollectionUtil.toReadOnlyList(attributes);
	}

	public AttributePath append(AttributeType<?> toAdd) {
		return new AttributePath(this,toAdd);
	}

	public AttributePath(EntityType baseEntity,String path) {
		this(baseEntity,MultiPartName.fromFullyQualifiedString(path));
	}

	/**
	 * For a.b.c, a is looked up on baseEntity, its value or element type becomes the entity for b,
	 * and so on. Every part but the last must reach an EntityType, or the cast throws
	 * ClassCastException. The last part is only looked up, so its value type can be anything.
	 */
	public AttributePath(EntityType baseEntity,MultiPartName path) {
		this.baseEntity = baseEntity;
		this.path = path;
		ArrayList<EntityType> entities = new ArrayList<>(path.size());
		ArrayList<AttributeType<?>> attributes = new ArrayList<>(path.size());
		entities.add(baseEntity);
		EntityType entityType = baseEntity;
		while (path.size() > 1) {
			AttributeType<?> attrType = entityType.getAttributeByKey(path.rootName());
			attributes.add(attrType);
			// Only the local parameter shrinks here; the field was already set to the full name
			// above.
			path = path.removeFirst();
			Type<?> valueType = attrType.valueType();
			if (valueType instanceof TypedCollectionType<?,?> colType)
				valueType = colType.elementType();
			entityType = (EntityType)valueType;
			entities.add(entityType);
		}
		AttributeType<?> attrType = entityType.getAttributeByKey(path.rootName());
		attributes.add(attrType);
		this.attributes = Collections.unmodifiableList(attributes);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return baseEntity.name() + ":" + path;
	}

	@Override
	@Pure
	public int hashCode() {
		return 31 * baseEntity.hashCode() + path.hashCode();
	}

	@Override
	@EnsuresNonNullIf(expression="#1",result=true)
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof AttributePath comp)
			return baseEntity.equals(comp.baseEntity)
					&& path.equals(comp.path);
		return false;
	}

	public MultiPartName path() {
		return path;
	}

	public AttributePath removeLast() {
		// An empty path has nothing to remove, so the same instance is returned.
		if (attributes.isEmpty())
			return this;
		return new AttributePath(baseEntity,attributes.subList(0,attributes.size()-1),path.removeLast());
	}

	public List<AttributeType<?>> attrTypes() {
		return Collections.unmodifiableList(attributes);
	}

	public boolean isEmpty() {
		return attributes.isEmpty();
	}

	public int size() {
		return attributes.size();
	}

	public AttributeType<?> tailAttrType() {
		// On an empty path size()-1 is -1, so this and valueType() throw
		// IndexOutOfBoundsException.
		return attributes.get(size()-1);
	}

	public Type<?> valueType() {
		AttributeType<?> attrType = attributes.get(size()-1);
		return attrType.valueType();
	}

	@Override
	public void print(ActorContext ctx,TextPrinter out,Level level) {
		// At INFO or above prints the compact base:path form. Below that, it prints that form
		// followed by one line per part pairing each name with its attribute type.
		if (level.greaterThanOrEqualTo(Level.INFO)) {
			out.print(toString());
			return;
		}
		out.printfln("$[#1]",toString());
		int attrs = attributes.size();
		for (int idx = 0; idx < attrs; idx++)
			out.printfln(" $[#1] = $[#2]",path.part(idx),attributes.get(idx).toString());
	}

}
