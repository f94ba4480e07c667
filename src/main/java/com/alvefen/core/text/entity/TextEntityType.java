/*
 * Adds a text facet to an entity type: a builder from support() attaches the facet, registers a
 * text: type key and hooks in a class file generator. When the type system processes the facet, it
 * collects the text facets of the entity's attributes, and print() lists them at detail levels
 * below INFO. The generator makes each wrapper class that supports facets implement
 * TextEntityNature with a toTextEntity method. toValueFacet wraps a single entity as a TextEntity.
 */
package com.alvefen.core.text.entity;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityTypeBuilder;
import com.alvefen.core.entity.codegen.ClassFileGenerationContext;
import com.alvefen.core.entity.codegen.ClassFileGenerator;
import com.alvefen.core.entity.codegen.ClassFileGenerators;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.lang.Level;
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

public class TextEntityType extends TypeFacet<EntityType,Entity,TextEntity> implements Typed<TextEntityType> {

	public static final @NonNull JavaType<TextEntityType> type = JavaType.forClass(TextEntityType.class);
	
	public static final TypeFacetKey<EntityType,Entity,TextEntityType,TextEntity> facetKey =
		new TypeFacetKey<>(type,TextEntity.type,null);
	
	protected final EntityType entityType;
	protected final String textName;

	/**
	 * Falls back to the entity type's short name when no text name is given, and that same string
	 * forms the text: key registered in support().
	 */
	private TextEntityType(@NonNull EntityType entityType,@Nullable String textName) {
		this.entityType = entityType;
		if (textName != null)
			this.textName = textName;
		else
			this.textName = entityType.name().shortName();
	}
	
	/**
	 * Only process() adds to this list, so it stays empty until the type system has processed this
	 * facet.
	 */
	protected final ArrayList<TextAttributeType<?>> textAttrTypes  = new ArrayList<>();

	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		for (AttributeType<?> attrType:entityType.attributes()) {
			// Attributes for which tryGetOrCreateFacet yields null have no text form and are left
			// out, so size() can be smaller than the entity's attribute count.
			TextAttributeType<?> textAttrType = attrType.tryGetOrCreateFacet(TextAttributeType.facetKey);
			if (textAttrType != null)
				textAttrTypes.add(textAttrType);
		}
		
		// Shrinks the backing array to the number of text attributes actually collected.
		textAttrTypes.trimToSize();
	}
	
	public List<TextAttributeType<?>> textAttrTypes() {
		// A read-only view over the live list: callers cannot add to it, but they still see what
		// process() collected.
		return Collections.unmodifiableList(textAttrTypes);
	}
	
	public @NonNull int size() {
		return textAttrTypes.size();
	}
	
	public @NonNull String textEntityName() {
		return textName;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).printValueLine(textEntityName()).printKeyValueLine("entityType",entityType).done().toString();
	}
	
	/**
	 * Builds the source expression naming the static facetKey; for example, a type string of
	 * TextEntityType gives TextEntityType.facetKey, and flags go straight to codeGenTypeString.
	 */
	protected @NonNull String codeGenFacetKeyReference(int flags) {
		return type().codeGenTypeString(flags)+".facetKey";
	}

	@Override
	public @NonNull JavaType<? extends TextEntityType> type() {
		return type;
	}

	@Override
	public TypeFacetKey<EntityType,Entity,TextEntityType,TextEntity> facetKey() {
		return facetKey;
	}

	@Override
	public @Nullable TextEntity toValueFacet(@NonNull Entity entity) {
		// Creates a new TextEntity on each call, pairing this facet with the given entity.
		return new TextEntity(this,entity);
	}

	@Override
	public void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer,@NonNull Level level) {
		// At INFO and above only the one-line summary is printed; lower levels add an indented,
		// underlined Attributes section with each text attribute printed at the same level.
		if (level.greaterThanOrEqualTo(Level.INFO))
			writer.println(toString());
		else {
			writer.println(toString());
			writer.startFormat(Indent.format);
			writer.startStyle(ConsoleStyle.Underline.on).println("Attributes");
			for (TextAttributeType<?> attrType:textAttrTypes)
				writer.println(level,attrType);
			writer.println();
			// Closes the indent opened before the heading so later output is not shifted.
			writer.endFormat();
		}
	}

	protected ClassFileGenerator.EntityClassFileGenerator codeGenerator() {
		@NonNull Type<? extends TextEntityType> thisType = type;
		@NonNull Type<? extends TextEntity> valueType = facetKey.getValueFacetType();
		return new ClassFileGenerator.EntityClassFileGenerator() {
			@Override
			public void generateClassFile(@NonNull ClassFileGenerationContext genCtx) {
				// Scans every generated class file; only wrapper classes that support toFacet gain
				// the TextEntityNature interface, its imports and a toTextEntity method whose body
				// fetches the facet through the key expression from codeGenFacetKeyReference(0).
				for (CodeGenClassFile classFile:genCtx.classFiles.values()) {
					if (classFile instanceof WrapperClassFile wrapperClass && wrapperClass.supportsToFacet()) {
						wrapperClass.addImport(TextNature.TextEntityNature.class);
						wrapperClass.addImport(valueType);
						wrapperClass.addImport(thisType);
						wrapperClass.addImplements(TextNature.TextEntityNature.type);
						// 1 = public method modifier
						wrapperClass.addMethod(1,CodeGenAnnotation.nonNull.wrap(valueType),"toTextEntity")
							.addAnnotation(CodeGenAnnotation.override)
							.code()
							.printfln("return this.entity.getOrCreateFacet($[#1]);",codeGenFacetKeyReference(0));
					}
				}
			}};
	}
	
	public static EntityTypeBuilder support() {
		return support(null);
	}
	
	public static EntityTypeBuilder support(@Nullable String textName) {
		return new EntityTypeBuilder() {
			@Override
			public void build(@NonNull EntityType entityType) {
				// For example, with no text name and an entity short name of Order, the facet is
				// named Order and registered under the key text:Order.
				@NonNull TextEntityType textEntity = new TextEntityType(entityType,textName);
				entityType.addFacet(textEntity);
				TypeSystem.defaultTypeSystem.registerTypeKeys(entityType, "text:"+textEntity.textEntityName());
				// Creates the entity type's ClassFileGenerators facet if absent, then queues this
				// facet's generator on it.
				entityType.getOrCreateFacet(ClassFileGenerators.facetKey).addGenerator(textEntity.codeGenerator());
			}
		};
	}
}
