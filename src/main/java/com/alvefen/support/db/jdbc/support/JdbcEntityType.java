/*
 * Attaches a JDBC table mapping to an entity type as a type facet. The static support builder
 * creates the facet with its table name, adds it to the entity type, registers a "jdbc:table." key
 * for it and installs a class-file generator. When process runs, it walks the entity's attributes
 * and collects the ones that yield a JdbcAttributeType facet, which size, print and jdbcAttrTypes
 * then expose. The generator makes each generated wrapper class implement JdbcEntityNature, and
 * its toJdbcEntity method fetches this facet's JdbcEntity value facet through facetKey.
 */
package com.alvefen.support.db.jdbc.support;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.entity.codegen.ClassFileGenerationContext;
import com.alvefen.core.entity.codegen.ClassFileGenerator;
import com.alvefen.core.entity.codegen.ClassFileGenerators;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeGenAnnotation;
import com.alvefen.core.text.writer.code.CodeGenClassFile;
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

public class JdbcEntityType extends TypeFacet<EntityType,Entity,JdbcEntity> implements Typed<JdbcEntityType> {
	public static final @NonNull JavaType<JdbcEntityType> rawType=JavaType.forClass(JdbcEntityType.class);
	/**
	 * Pairs this facet type with JdbcEntity as its value-facet type, and the generated
	 * toJdbcEntity code looks the facet up through this same key.
	 */
	public static final @NonNull TypeFacetKey<EntityType,Entity,JdbcEntityType,JdbcEntity> facetKey
			=new TypeFacetKey<>(rawType,JdbcEntity.rawType,null);
	
	final @NonNull EntityType entityType;
	private final @NonNull MultiPartName tableName;
	/**
	 * Package-private so same-package code can read it directly; it stays empty until process has
	 * run.
	 */
	final @NonNull ArrayList<@NonNull JdbcAttributeType<?>> jdbcAttrTypes=new ArrayList<>();
	
	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		// Attributes for which tryGetOrCreateFacet returns null have no JDBC mapping and are
		// skipped, so the list can be shorter than the attribute list.
		for (@NonNull AttributeType<?> attrType:entityType.attributes()) {
			@Nullable JdbcAttributeType<?> jdbcAttrType = attrType.tryGetOrCreateFacet(JdbcAttributeType.facetKey);
			if (jdbcAttrType!=null)
				jdbcAttrTypes.add(jdbcAttrType);
		}
		// Drops spare capacity once collection is done.
		jdbcAttrTypes.trimToSize();
	}

	private JdbcEntityType(@NonNull EntityType entityType, @NonNull MultiPartName tableName) {
		this.entityType=entityType;
		this.tableName=tableName;
	}

	/**
	 * Read-only view over the live list, so it reflects whatever process has added.
	 */
	@NonNull List<@NonNull JdbcAttributeType<?>> jdbcAttrTypes() {
		return Collections.unmodifiableList(jdbcAttrTypes);
	}

	/**
	 * Counts only JDBC-mapped attributes, not every attribute of the entity.
	 */
	public int size() {
		return jdbcAttrTypes.size();
	}

	public @NonNull MultiPartName tableName() {
		return tableName;
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		// Holds only the entity type and table; print adds the attribute list at detailed levels.
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("entityType", entityType)
				.printKeyValueLine("table",tableName)
				.done().toString();
	}

	@Override
	public @NonNull TypeFacetKey<EntityType, Entity, JdbcEntityType, JdbcEntity> facetKey() {
		return facetKey;
	}

	@Override
	public @NonNull Type<? extends JdbcEntityType> type() {
		return rawType;
	}

	@Override
	public @Nullable JdbcEntity toValueFacet(@NonNull Entity entity) {
		return new JdbcEntity(this,entity);
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		// At INFO or above only the one-line summary is printed. Below INFO, the summary is
		// followed by an underlined "Attributes" heading and each mapped attribute printed at the
		// same level, all inside the Indent format that endFormat closes.
		if (level.greaterThanOrEqualTo(Level.INFO))
			writer.print(toString());
		else {
			writer.println(toString());
			writer.startFormat(Indent.format);
			writer.startStyle(ConsoleStyle.Underline.on).println("Attributes");
			for (JdbcAttributeType<?> attrType : jdbcAttrTypes)
				writer.println(level,attrType);
			writer.println();
			writer.endFormat();
		}
	}

	private ClassFileGenerator.EntityClassFileGenerator codeGenerator() {
		// Both types are read into locals here, so the anonymous generator captures them.
		@NonNull Type<? extends JdbcEntityType> thisType=type();
		@NonNull Type<? extends JdbcEntity> valueType=facetKey().getValueFacetType();
			
		return new ClassFileGenerator.EntityClassFileGenerator() {
			@Override
			public void generateClassFile(@NonNull ClassFileGenerationContext genCtx) {
				for (CodeGenClassFile classFile :genCtx.classFiles.values()) {
					// Only wrapper class files are changed; any other generated class file is left
					// as is.
					if (classFile instanceof @Nullable WrapperClassFile wrapperClass) {
						wrapperClass.addImport(JdbcNature.JdbcEntityNature.class);
						wrapperClass.addImport(valueType);
						wrapperClass.addImport(thisType);
						wrapperClass.addImplements(JdbcNature.JdbcEntityNature.type);
						// The generated method body is "return this.entity.getOrCreateFacet(...)",
						// with this class's code-gen type string plus ".facetKey" filled into the
						// template, so the wrapper resolves the facet at runtime through the
						// static key.
						wrapperClass
							.addMethod(1,CodeGenAnnotation.nonNull.wrap(valueType),"toJdbcEntity")
							.addAnnotation(CodeGenAnnotation.override)
							.code().printfln("return this.entity.getOrCreateFacet($[#1]);",JdbcEntityType.rawType.codeGenTypeString(0)+".facetKey");
					}
				}
			}
		};
	}

	/**
	 * The table name is captured and used each time the builder is applied to an entity type.
	 */
	public static @NonNull EntityTypeBuilder support(@NonNull MultiPartName tableName) {
		return new EntityTypeBuilder () {
			@Override
			public void build(@NonNull EntityType entityType) {
				@NonNull JdbcEntityType dbEntity = new JdbcEntityType(entityType,tableName);
				entityType.addFacet(dbEntity);
				// The key is "jdbc:table." joined with the table name's string form.
				TypeSystem.defaultTypeSystem.registerTypeKeys(entityType, "jdbc:table."+dbEntity.tableName());
				// The generator is added after the facet is in place, and it refers to this same
				// facet instance.
				entityType
					.getOrCreateFacet(ClassFileGenerators.facetKey)
					.addGenerator(dbEntity.codeGenerator());
			}
		};
	}
}
