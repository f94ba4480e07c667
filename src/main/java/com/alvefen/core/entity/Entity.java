/*
 * Holds one Attribute per attribute type of its EntityType, in the type's order, along with a
 * lazily filled set of value facets and a StreamFilter that decides which stream operations see
 * the entity. Copies made by clone or the copy constructor rebuild every attribute from the source
 * but start with no cached facets, a fresh id and generation zero. Equality and hashing compare
 * raw attribute values, either over all attribute types or over the primary key only. Reset,
 * rollback, validation and completion are applied to each attribute in turn, and printing merges a
 * caller's filter with the entity's own.
 */
package com.alvefen.core.entity;

import com.alvefen.core.entity.handler.ValidationIssues;
import com.alvefen.core.lang.FilteredTextPrintable;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.lang.Stabilizer;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.lang.StreamFilterResponse;
import com.alvefen.core.lang.StreamOperation;
import com.alvefen.core.lang.id.Id;
import com.alvefen.core.lang.id.UniqueId;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Entity implements Typed<Entity>, TextPrintable, FilteredTextPrintable, Cloneable, Stabilizer {

	public static final @NonNull JavaType<@NonNull Entity> rawType = JavaType.forClass(Entity.class);
	
	protected final @NonNull EntityType entityType;
	protected final @NonNull List<@NonNull Attribute<?>> attrs;
	protected final @NonNull OrdinalSet<@NonNull Object> facets;
	/**
	 * Set by the field initializer, so each clone or copy gets a new id rather than the source's.
	 */
	private final @NonNull Id id = new UniqueId();
	private @NonNull StreamFilter entityFilter;

	/**
	 * Starts at zero and is not carried over by the copy constructor; reset, rollback and
	 * incGeneration each raise it by one.
	 */
	private @NonNull int generation = 0;

	protected Entity(@NonNull EntityType  entityType) {
		this.entityType = entityType;
		this.entityFilter = StreamFilter.acceptAll;
		// The set is sized from the type's facet storage and starts empty; tryGetOrCreateFacet
		// fills it on demand.
		this.facets = new OrdinalSet<>(entityType.facets().name(),entityType.facets().storageSize());
		@NonNull List<AttributeType<?>> attrTypes = entityType.attributes();
		this.attrs = new ArrayList<>(attrTypes.size());
		// The list index must equal each type's ordinal, because attribute() looks attributes up
		// with attrs.get(ordinal).
		for(AttributeType<?> attrType : attrTypes)
			this.attrs.add(new Attribute<>(this,attrType,true));
	}
	protected Entity(@NonNull EntityType  entityType, @NonNull StreamFilter entityUseCase) {
		this.entityType = entityType;
		this.entityFilter = entityUseCase;
		this.facets = new OrdinalSet<>(entityType.facets().name(),entityType.facets().storageSize());
		@NonNull List<AttributeType<?>> attrTypes = entityType.attributes();
		this.attrs = new ArrayList<>(attrTypes.size());
		for(AttributeType<?> attrType : attrTypes)
			this.attrs.add(new Attribute<>(this,attrType,entityUseCase,true));
	}

	/**
	 * Copy constructor: the type comes from the source, but the filter is the one passed in, and
	 * facets are not copied, so they are rebuilt on first use.
	 */
	@SuppressWarnings("unchecked")
	protected Entity(@NonNull Entity copy, @NonNull StreamFilter entityUseCase) {
		this.entityType = copy.entityType;
		this.entityFilter = entityUseCase;
		this.facets = new OrdinalSet<>(entityType.facets().name(),entityType.facets().storageSize());
		@NonNull List<AttributeType<?>> attrTypes = entityType.attributes();
		this.attrs = new ArrayList<>(attrTypes.size());
		for(AttributeType<?> attrType : attrTypes) {
			// The unchecked cast lets each source attribute be fetched and copied with this entity
			// as its new owner, whatever its value type.
			AttributeType<Object> rawAttrType = (AttributeType<Object>)attrType;
			@NonNull Attribute<Object> copyAttr = copy.<Object>attribute(rawAttrType);
			@NonNull Attribute<Object> attr = copyAttr.copy(this);
			attrs.add(attr);
		}
	}
	
	public @NonNull StreamFilter entityFilter() { return entityFilter; }
	public @NonNull StreamFilterResponse filterEntity(@NonNull StreamOperation op) {
		return entityFilter.filter(op,entityType,true,this);
	}
	public @NonNull StreamFilterResponse filterEntity(@NonNull StreamFilter filter, @NonNull StreamOperation op) {
		return filter.filter(op, entityType,true,this);
	}

	@SideEffectFree
	@Override
	public @NonNull Entity clone() {
		// The clone keeps this entity's filter; the overload below lets a caller give the copy a
		// different one.
		return new Entity(this,entityFilter);
	}
	public @NonNull Entity clone(@NonNull final StreamFilter entityUseCase) {
		return new Entity(this,entityUseCase);
	}

	@Override
	public @NonNull Entity toStableForm() { return clone();  }
	
	protected void setEnabled(@NonNull StreamFilter entityUseCase) {
		// The entity filter is replaced first, then every attribute is given the same filter.
		this.entityFilter = entityUseCase;
		for(Attribute<?> attr : attributes())
			attr.setEnabled(entityUseCase);
	}
	public boolean hasNonInitialValue() {
		for(@NonNull Attribute<?> attr : attrs) {
			if (attr.hasNonInitialValue())
				return true;
		}
		return false;
	}
	/**
	 * True only when a single attribute is both non-initial and non-null, so one non-initial null
	 * attribute next to one initial non-null attribute yields false.
	 */
	public boolean hasNonInitialNonNullValue() {
		for(@NonNull Attribute<?> attr : attrs) {
			if (attr.hasNonInitialValue() && attr.hasNonNullValue())
				return true;
		}
		return false;
	}

	public boolean hasNonNullValue() {
		for(@NonNull Attribute<?> attr : attrs) {
			if (attr.hasNonNullValue())
				return true;
		}
		return false;
	}

	
	public boolean hasModifiedAttrs() {
		for(@NonNull Attribute<?> attr : attributes()) {
			if (attr.isModifiedValue())
				return true;
		}
		return false;
	}

	/**
	 * Returns the cached facet stored at the key's ordinal if there is one; otherwise it asks the
	 * entity type for a type facet, turns it into a value facet for this entity and caches it. It
	 * returns null when the key has no value facet type, the type has no such facet, or the
	 * conversion yields null, and nothing is cached in those cases, so a later call tries again.
	 */
	@SuppressWarnings("argument")
	public <TF extends TypeFacet<?, Entity, VF>,VF extends Object>
	@Nullable VF tryGetOrCreateFacet(TypeFacetKey<?, Entity, TF, VF> key) {
		if (key.hasValueFacetType()) {
			@Nullable Object facet = facets.tryGet(key.facetOrdinal());
			if (facet != null)
				return key.valueFacet(facet);
			@Nullable TypeFacet<?,Entity,VF> typeFacet = entityType.tryGetOrCreateFacet(key);
			if (typeFacet != null) {
				@Nullable VF newFacet = key.valueFacet(typeFacet.toValueFacet(this));
				if (newFacet != null) {
					facets.set(key.facetOrdinal(),newFacet,false);
					return newFacet;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("argument")
	public <TF extends TypeFacet<?, Entity, VF>,VF extends EntityFacet>
	@NonNull VF getOrCreateFacet(TypeFacetKey<?, Entity, TF, VF> key) {
		@Nullable VF facet = tryGetOrCreateFacet(key);
		if (facet != null)
			return facet;
		// The exception names the entity type and the key that produced no facet.
		throw new NoSuchElementException(entityType.typeKey().typeName(),key);
	}

	protected int generation() { return generation; }
	protected void incGeneration() { ++generation; }
	protected void reset() {
		// Because the counter changes on every reset or rollback, a generation value saved earlier
		// no longer matches once either has run.
		++generation;
		for(@NonNull Attribute<?> attr : attrs)
			attr.reset();
	}
	protected void rollback() {
		++generation;
		for(@NonNull Attribute<?> attr : attrs)
			attr.rollback();
	}
	protected void validate(@NonNull ValidationIssues issues) {
		for(Attribute<?> attr : attrs)
			attr.validate(issues);
	}
	protected @NonNull Stream<@NonNull Attribute<?>> attributes(@NonNull StreamFilter filter, @NonNull StreamOperation op) {
		// The stream is lazy: filterAttribute runs only as the caller consumes it, and only
		// accepted attributes pass.
		return attrs.stream().
				filter(attr->attr.filterAttribute(filter,op).accept());
	}

	protected void validate(@NonNull ValidationIssues issues, @NonNull StreamFilter filter, @NonNull StreamOperation op) {
		// Unlike the overload above, this one validates only the attributes that the filter
		// accepts for the operation.
		attributes(filter, op)
				.forEach(attr->attr.validate(issues));
	}
	protected void complete(@NonNull ActorContext ctx, @NonNull ValidationIssues issues) {
		for(@NonNull Attribute<?> attr : attrs)
			attr.complete(ctx,issues);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Object>
	@NonNull Attribute<T> attribute(@NonNull AttributeType<T> attrType) {
		// An attribute type of a supertype (JwtPayloadType on a GoogleJwtPayloadType entity) keeps its
		// ordinal in the subtype, whose constructor adds the supertype's attributes first.
		assert entityType == attrType.entityType || attrType.entityType.getClass() != entityType.getClass() && attrType.entityType.getClass().isInstance(entityType);
		return CommonUtil.asNonNull(entityType, attrType, (Attribute<T>)attrs.get(attrType.ordinal));
	}

	protected @NonNull List<@NonNull Attribute<?>> attributes() {
		// This is a read-only view, not a copy, so it still shows the live attribute objects.
		return Collections.unmodifiableList(attrs);
	}

	protected boolean hasAnyMatchingAttributes(@NonNull Predicate<@NonNull Attribute<?>> filter) {
		return attrs.stream().anyMatch(filter);
	}
	protected @NonNull Set<@NonNull AttributeType<?>> matchingAttributes(@NonNull Predicate<@NonNull Attribute<?>> filter) {
		// The results are collected into a set of attribute types, so the order of attrs is not
		// kept.
		return attrs.stream().filter(filter).map(Attribute::type).collect(Collectors.toSet());

	}

	@Override
	public @NonNull EntityType type() { return entityType; }
	
	/**
	 * Builds the type name with "PK" appended, then each primary key value's string in primary key
	 * order, for example values 7 and "a" append "7" then "a". It returns null as soon as any key
	 * value is null.
	 */
	public @Nullable MultiPartName cacheKey() {
		@NonNull
		MultiPartName name = entityType.name().append("PK");
		for(AttributeType<?> attrType : entityType.primaryKey()) {
			@Nullable Attribute<?> attr = attribute(attrType);
			if (attr == null)
				return null;
			@Nullable Object value = attr.tryGetRawValue();
			if (value == null)
				return null;
			name = name.append(value.toString());
		}
		return name;
	}
	
	@Override
	@Pure
	public int hashCode() { return deepHashCode(); }

	@EnsuresNonNullIf(expression = "#1",result=true)
	@Pure
	@Override	
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof Entity)
			return deepEquals((Entity)obj);
		return false;
	}

	/**
	 * Starts from the type's hash and, for each attribute, multiplies by 31 and then adds the
	 * value's hash, with null adding nothing. For example, a type hash of 5 with value hashes 2
	 * and null gives (5*31+2)*31 = 4867.
	 */
	protected int hashCode(@NonNull Collection<@NonNull AttributeType<?>> attrs) {
		int hashCode = entityType.hashCode();
		for(AttributeType<?> attrType : attrs) {
			hashCode *= 31;
			@Nullable Attribute<?> attr = attribute(attrType);
			if (attr != null) {
				@Nullable Object value = attr.tryGetRawValue();;
				if (value != null)
					hashCode += value.hashCode();
			}
		}
		return hashCode;
	}

	protected boolean equals(@NonNull Entity comp, @NonNull Collection<@NonNull AttributeType<?>> attrsToCompare) {
		// The types must be the same object, not merely equal, before any value is compared.
		if (type() != comp.type())
			return false;
		for(AttributeType<?> attrType : attrsToCompare) {
			@Nullable Attribute<?> attr1 = attribute(attrType);
			@Nullable Attribute<?> attr2 = comp.attribute(attrType);
			if (attr1 == null) {
				if (attr2 == null)
					continue;
				return false;
			}
			@Nullable Object v1 = attr1.tryGetRawValue();
			@Nullable Object v2 = attr2.tryGetRawValue();
			// Objects.equals counts two null values as equal.
			if (!Objects.equals(v1,v2))
				return false;
		}
		return true;
	}

 	/**
 	 * These compare and hash only the primary key attributes, whereas the deep variants below
 	 * cover every attribute.
 	 */
 	public boolean primaryKeyEquals(Entity comp) { return equals(comp, entityType.primaryKey()); }
	public int primaryKeyHashCode() 					 { return hashCode(entityType.primaryKey()); }
	
	public int deepHashCode() { return hashCode(entityType.attributes()); }
	public boolean deepEquals(Entity comp) { return equals(comp,entityType.attributes()); }

	/**
	 * This is the JVM identity hash, unrelated to the UniqueId held in id.
	 */
	public int instanceId() { return System.identityHashCode(this); }
	@NonNull Id entityInstanceId() {
		return id;
	}
	
	@SideEffectFree
	@Override	
	public @NonNull String toString() {
		// Only the type name, id and filter are printed here; attribute values are printed by
		// print.
		return TextPrinter.forClass(this.getClass())
				.printValueLine(entityType.name())
				.printValueLine(id)
				.printValueLine(entityFilter)
				.done()
				.toString();
		 
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		print(ctx, writer, level,entityFilter);
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level,@NonNull StreamFilter filter) {
		// The caller's filter is combined with the entity's own filter, and the result is used
		// both for the entity check and for each attribute line.
		@NonNull StreamFilter valueFilter = StreamFilter.valueOf(filter,entityFilter());
		// A rejected entity is skipped only at levels above DETAIL, so at DETAIL or lower it
		// prints even when the filter rejects it.
		if (!filterEntity(valueFilter,EntityOperation.print).accept() && !level.lessThanOrEqualTo(Level.DETAIL))
			return;
		writer.print(toString());
		if (level.lessThanOrEqualTo(Level.LOG)) {
			// At LOG level or lower, the attributes follow indented, and null-valued ones are
			// included only at DETAIL or lower.
			boolean includeNull = level.lessThanOrEqualTo(Level.DETAIL);
			writer.println();
			writer.startFormat(Indent.format);
				for(@NonNull Attribute<?> attr : attrs) {
					if (includeNull || attr.hasNonNullValue())
						writer.println(level,attr,valueFilter);
				}
			writer.endFormat();
		}
	}
}
