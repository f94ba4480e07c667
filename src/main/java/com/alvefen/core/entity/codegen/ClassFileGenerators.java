package com.alvefen.core.entity.codegen;

import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityFacet;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeFacetKey;
import com.alvefen.core.type.TypeSystem;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * TypeFacet used to hold a collection of ClassFileGenerator instances.
 */
public class ClassFileGenerators
		extends TypeFacet<EntityType, Entity, EntityFacet> {
	public static final @NonNull JavaType<ClassFileGenerators> type=JavaType.forClass(ClassFileGenerators.class);
	/**
	 * There is no attribute-level facet type (null). New facets are created through the private
	 * constructor for the owning entity type.
	 */
	public static final @NonNull TypeFacetKey<
			EntityType,Entity,
			ClassFileGenerators,EntityFacet> facetKey
				=new TypeFacetKey<>(ClassFileGenerators.type, null, ClassFileGenerators::new);

	/**
	 * Small initial capacity because few generators are expected. process() trims it.
	 */
	private final @NonNull ArrayList<ClassFileGenerator> generators=new ArrayList<>(3);
	private final @NonNull EntityType entityType;
	private @Nullable MultiPartName wrapperClassName;

	private ClassFileGenerators(@NonNull EntityType entityType) {
		this.entityType=entityType;
	}

	@Override
	public @SideEffectFree @NonNull String toString() {
		return "EntityClassFileGenerators["+generators.size()+"]";
	}

	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		// Releases spare capacity once the type system is processed. Adding generators afterwards
		// still works but grows the list again.
		generators.trimToSize();
	}

	// only the first supplied name is kept
	void setWrapperClassName(@NonNull MultiPartName wrapperClassName) {
		// Later names are silently ignored, so the first caller decides the wrapper class name.
		if (this.wrapperClassName==null)
			this.wrapperClassName=wrapperClassName;
	}

	/**
	 * The name of the wrapper class for the EntityType.
	 */
	public @Nullable MultiPartName wrapperClassName() {
		return wrapperClassName;
	}

	@Override
	public @NonNull TypeFacetKey<EntityType, Entity, ClassFileGenerators, EntityFacet> facetKey() {
		return facetKey;
	}

	/**
	 * Registers a generator to be used.
	 * @param generator The generator to use.
	 */
	public void addGenerator(@NonNull ClassFileGenerator generator) {
		generators.add(generator);
	}

	/**
	 * Helper method used to invoke the generators on the EntityType.
	 * @param ctx The actor context to use.
	 */
	public void generate(@NonNull ActorContext ctx) {
		// The context receives this list itself rather than a copy, so it sees the generators
		// exactly as registered.
		@NonNull ClassFileGenerationContext genCtx=new ClassFileGenerationContext(ctx, this.entityType, this.generators);

		// Must run before write(), which only emits the class files that generate() collected.
		genCtx.generate();
		genCtx.write();
	}
}
