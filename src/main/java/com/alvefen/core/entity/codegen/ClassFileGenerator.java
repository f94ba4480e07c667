package com.alvefen.core.entity.codegen;

import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface used to construct class files as part of an EntityType.
 */
public interface ClassFileGenerator {
	/**
	 * Method to generate one or more class files based on the supplied generation context.
	 *
	 * @param generationContext Provides the information/comments necessary to create one or more class files based on
	 *     the EntityType.
	 */
	void generateClassFile(@NonNull ClassFileGenerationContext generationContext);


	/**
	 * Default interface allowing a ClassFileGenerator to be added to an EntityType.
	 */
	public static interface EntityClassFileGenerator
			extends ClassFileGenerator, EntityTypeBuilder {
		/**
		 * This adds the generator to the entity type's ClassFileGenerators facet, creating the
		 * facet on first use. Building twice registers the generator twice.
		 */
		@Override
		default void build(@NonNull EntityType entityType) {
			entityType.getOrCreateFacet(ClassFileGenerators.facetKey).addGenerator(this);
		}
	}
}
