/*
 * Command-line tool that goes through every type catalog of the running system and saves each
 * catalog's JavaDoc repository when it yields an entry for ".". It then runs class-file generation
 * for each entity type that has, or can create, a ClassFileGenerators facet.
 */
package com.alvefen.tool;

import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.ClassFileGenerators;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.cli.CommandLineTool;
import com.alvefen.core.text.writer.code.util.JavaDocRepo;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EntityGenerationTool extends CommandLineTool {
	public static void main(String[] args) {
		CommandLineTool.main(args);
	}
	
	@Override
	protected void handleRun() throws Exception {
		for (TypeCatalog catalog : ctx.system().catalogs()) {
			logger.log(ctx, Level.INFO, "Processing catalog $[#1]", catalog);
			@NonNull JavaDocRepo javaDoc = new JavaDocRepo(ctx, MultiPartName.fromClass(catalog.getClass()), true);
			if (javaDoc.tryGetJavaDoc(".")!=null)
				javaDoc.save(ctx);
			for (Type<?> type : catalog) {
				if (type instanceof EntityType) {
					// tryGetOrCreateFacet may return null; entity types without a generator are
					// skipped without a log entry, while the others are logged before generating.
					@Nullable ClassFileGenerators generator = ((EntityType)type).tryGetOrCreateFacet(ClassFileGenerators.facetKey);
					if (generator!=null) {
						logger.log(ctx, Level.INFO, "Generating $[#1]", type.toString());
						generator.generate(ctx);
					}
				}
			}
		}
	}
	
}
