/*
 * Generates Java source for a wrapper class around an entity type's data: constructors, a static
 * JavaType field, a digest field, override hooks, and accessor methods for each attribute.
 * beanSupport returns a generator that builds a WrapperClassFile, registers it in the context's
 * classFiles map under the bean name, then loads javadoc, adds the digest, the constructors and
 * the overrides. beanAttrSupport returns an AttributeTypeBuilder that attaches a second generator
 * to the attribute's entity type. That generator finds the registered wrapper by bean name and
 * adds accessors to it, so the bean generator must already have run. shouldWrite compares the
 * digest with the one stored in an existing file so unchanged output need not be rewritten.
 */
package com.alvefen.core.entity.codegen;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityUtil;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeGenAnnotation;
import com.alvefen.core.text.writer.code.CodeGenClassFile;
import com.alvefen.core.text.writer.code.CodeGenCodeBlock;
import com.alvefen.core.text.writer.code.CodeGenField;
import com.alvefen.core.text.writer.code.CodeGenMethod;
import com.alvefen.core.text.writer.code.CodeGenReference;
import com.alvefen.core.text.writer.code.CodeGenType;
import com.alvefen.core.text.writer.code.CodeGenVariableBase;
import com.alvefen.core.text.writer.code.TypeCodeGenerator;
import com.alvefen.core.text.writer.code.util.JavaDocRepo;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringUtil;
import com.alvefen.core.util.collection.TypedCollectionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Accumulates the generated members through the CodeGenClassFile builder; the public add methods
 * each append members and are driven in a fixed order by the generators from beanSupport and
 * beanAttrSupport.
 */
public class WrapperClassFile extends CodeGenClassFile {

	// Class-level flags
	public static final int TOSTRING = 1;
	/**
	 * Class flags use bits 0 to 2 and are read only by the supportsTo methods; attribute flags
	 * start at bit 4, so both kinds could share one int without overlap.
	 */
	public static final int TOENTITY = 1<<1;
	public static final int TOFACET = 1<<2;
	
	// Attribute accessor flags
	public static final int GET = 1<<4;
	public static final int TRYGET = 1<<5;
	public static final int SET = 1<<6;
	public static final int HAS = 1<<7;
	public static final int ADDTO_LIST = 1<<8;
	
	/**
	 * ALL covers the five accessor bits, 16+32+64+128+256 = 496.
	 */
	public static final int ALL = GET | TRYGET | SET | HAS | ADDTO_LIST;
	/**
	 * XOR clears SET and ADDTO_LIST because both are set in ALL, leaving GET|TRYGET|HAS =
	 * 16+32+128 = 176, i.e. the accessors that never modify the value.
	 */
	public static final int ALL_READ = ALL ^ SET ^ ADDTO_LIST;
	
	/**
	 * Passed to genCtx.digest, so this text is part of the digest input alongside the entity
	 * definition.
	 */
	public static final @NonNull String version = "EntityWrapperGenerator:2023-06-28-1";

	/**
	 * Shared generation state: supplies the actor context, the entity type being wrapped and the
	 * classFiles registry.
	 */
	protected final @NonNull ClassFileGenerationContext genCtx;
	private final int classFlags;
	
	/**
	 * Starts as a repo built from the entity class name alone, so it is usable before readJavaDoc
	 * replaces it.
	 */
	protected @NonNull JavaDocRepo javaDoc;
	
	/**
	 * Cached digest; stays null until digest() or addDigest runs, and while it is null shouldWrite
	 * always answers true.
	 */
	protected @Nullable ByteArray digest;

	/**
	 * Picks the superclass of the generated class: EntityWrapper by default, or the wrapper
	 * generated for the entity type's parent class. It can only find that parent wrapper if the
	 * parent's generator already ran registerGenerator, which records the wrapper name on the
	 * parent's ClassFileGenerators facet.
	 */
	protected WrapperClassFile(@NonNull ClassFileGenerationContext genCtx,
			@NonNull MultiPartName className,
			int modifiers,
			int classFlags) {
		super(genCtx.ctx,className, modifiers);
		this.genCtx = genCtx;
		this.classFlags = classFlags;
		javaDoc = new JavaDocRepo(MultiPartName.fromClass(genCtx.entityType.getClass()));
		@NonNull TypeCodeGenerator classExtends = EntityWrapper.rawType;
		@NonNull EntityType entityType = genCtx.entityType;
		@Nullable Class<?> parent = entityType.getClass().getSuperclass();
		// Skips EntityType itself and any superclass outside the EntityType hierarchy, so only a
		// real parent entity type can supply a wrapper superclass.
		if (parent != null && parent != EntityType.class && EntityType.class.isAssignableFrom(parent)) {
			@Nullable EntityType parentEntity = (EntityType)TypeSystem.defaultTypeSystem.tryGetType(parent);
			if (parentEntity != null) {
				@Nullable ClassFileGenerators gens = 
						parentEntity.tryGetFacet(ClassFileGenerators.facetKey);
				if (gens != null) {
					@Nullable MultiPartName wrapperClassName = 
							gens.wrapperClassName();
					if (wrapperClassName != null)
						classExtends = CodeGenType.valueOf(wrapperClassName);
				}
			}
		}
		// Assigned once at the end, after every lookup step has had the chance to replace the
		// EntityWrapper default.
		this.classExtends = classExtends;
	}
	
	/**
	 * Reloads javadoc through the actor context, with force passed on to the repo, and saves it.
	 * Any failure is logged at INFO level instead of thrown. If building the repo fails, the
	 * previous repo stays in place; if only saving fails, the new repo is already in use.
	 */
	public void readJavaDoc(boolean force) {
		try {
			javaDoc = new JavaDocRepo(
					genCtx.ctx,
					MultiPartName.fromClass(genCtx.entityType.getClass()),
					force);
			javaDoc.save(genCtx.ctx);
		} catch (Exception e) {
			logger.log(genCtx.ctx,Level.INFO,"Failed to generate java doc due to $[exception]",e);
		}
	}	
	
	public boolean supportsToFacet() {
		// With a single flag, areAllFlagsSet is simply a test of that bit.
		return IntFlags.areAllFlagsSet(classFlags, TOFACET);
	}

	public boolean supportsToEntity() {
		return IntFlags.areAllFlagsSet(classFlags, TOENTITY);
	}

	public boolean supportsToString() {
		return IntFlags.areAllFlagsSet(classFlags, TOSTRING);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("flags", classFlags)
				.done()
				.toString();
	}

	/**
	 * Emits two constructors: a new-value one that passes a fresh instance of the entity type to
	 * super, and a wrapper one that asserts the supplied entity's type is assignable to this
	 * entity type. The parameter modifiers apply to the constructors, while modifiers() is the
	 * class's own, set by the super constructor.
	 */
	public void addConstructors(int modifiers) {
		addAnnotation(CodeGenAnnotation.generated("By "+getClass().getSimpleName()));
		// Class-level documentation is stored in the repo under the key ".", while members use the
		// attribute name as key.
		javaDoc.writeJavaDoc(".", javaDoc());
		addConstructor(modifiers)
		.addParameter(Modifier.FINAL, CodeGenAnnotation.nonNull, ActorContext.type, "ctx")
        .done()
        .code()
        .printfln("super(ctx, $[#1].instantiate());",
                genCtx.entityType.codeGenReference().codeGenExpression(codeCtx,0)
        )
        .done()
        .javaDoc()
        .println("New value constructor")
        .println()
        .println("@param ctx Context of actor owning this object")
        .done();

		addConstructor(modifiers)
		.addParameter(Modifier.FINAL, CodeGenAnnotation.nonNull, ActorContext.type, "ctx")
		.done()
		.addParameter(Modifier.FINAL, CodeGenAnnotation.nonNull, Entity.rawType, "entity")
		.done()
		.code()
		.println("super(ctx, entity);")
		.println()
		.printfln("assert $[#2].isAssignableFrom($[#1]);", 
				"entity.type()",
				genCtx.entityType.codeGenReference()
					.codeGenExpression(codeCtx,0)
			)
		.done()
		.javaDoc()
		.println("Wrapper constructor")
		.println()
		.println("@param ctx Context of actor owning this object")
		.println("@param entity Entity containing the data for this object")
		.done();

		// An abstract class cannot be instantiated by the convertsFrom lambda, so the static type
		// field with its two conversions is emitted only for concrete classes.
		if (!Modifier.isAbstract(modifiers())) {
			this.addImport(JavaType.class);
			@NonNull CodeGenType javaType = CodeGenType.valueOf(
					JavaType.class,
					name().shortName());
	        @NonNull String modelType = genCtx.entityType.codeGenReference().codeGenExpression(codeCtx,0);
			addField(
					Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL,
					CodeGenAnnotation.nonNull,
					javaType,
					"type")
			.initializer()
	            .printfln("JavaType.forClass($[#1].class)", 
	                    name().shortName())
            .printfln(".convertsFrom($[#1], (c,v) -> new $[#2](c,v))",
                    modelType,
                    name().shortName())
            .printfln(".convertsTo($[#1], (c,v) -> v.toEntity())",
                    modelType)
            .done()
            .javaDoc()
            .println("Type definition")
            .done();
        }
	}

	/**
	 * Emits reset() and complete() overrides, each calling only the super method, with the
	 * caller's modifiers.
	 */
	public void addOverrideMethods(int modifiers) {
		for (String method:new String[] {"reset","complete"}) {
			addMethod(modifiers, CodeGenType.voidGenType, method)
			.addAnnotation(CodeGenAnnotation.override)
			.code()
			.printfln("super.$[#1]();", method)
			.done();
		}
	}
	
	/**
	 * Fixes the digest and emits it as a hex string constant. The printed field must keep exactly
	 * the form matched by the pattern in shouldWrite, or every existing file will be rewritten.
	 */
	public void addDigest() {
		@NonNull ByteArray digest = digest();
		this.digest = digest;
		addField(
				Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL,
				CodeGenAnnotation.nonNull,
				JavaTypes.string,
				"entityTypeDigest")
		.initializer()
		.printQuotedString(digest.read(TextCodec.hexString).toString())
		.done()
		.javaDoc()
		.println("SHA-256 digest of the entity and code generator logic")
		.done();
	}
	
	/**
	 * Computes the digest at most once per instance and caches it in the digest field.
	 */
	protected @NonNull ByteArray digest() {
		@Nullable ByteArray digest = this.digest;
		if (digest != null) return digest;
		@NonNull ByteArray newDigest = genCtx.digest(version);
		this.digest = newDigest;
		return newDigest;
	}
	
	// Writes unless the existing file carries the same entityTypeDigest value
	boolean shouldWrite(@NonNull ClassFileGenerationContext genCtx,
			@NonNull File file) {
		// Returns false only when the digest is known, the file exists and its first
		// entityTypeDigest line holds the same value. A missing digest, a missing file, no
		// matching line or an IOException all lead to writing.
		@Nullable ByteArray digest = this.digest;
		if (digest == null) return true;
		if (!file.exists()) return true;
		@NonNull String strDigest = digest.read(TextCodec.hexString).toString();
		@NonNull Matcher m;
		@NonNull Pattern pattern = 
				Pattern.compile("\\s*private static final @NonNull String entityTypeDigest = \"([^\"]*)\";");
		try (
			BufferedReader in = new BufferedReader(new FileReader(file,StandardCharsets.UTF_8))) {
			for(;;) {
				String line = in.readLine();
				if (line == null) return true;
				m = pattern.matcher(line);
				if (m.matches()) break;
			}
			// The stored value is used as the regular expression; for a string of hex digits this
			// works as an exact comparison.
			return !strDigest.matches(CommonUtil.asNonNull(m.group(1)));
		} catch (IOException e) {
			return true;
		}
	}
	
	/**
	 * The generated toEntity returns the entity field inherited from the superclass.
	 */
	public void addToEntity() {
		@NonNull CodeGenMethod<?> method = 
			addMethod(Modifier.PUBLIC, CodeGenAnnotation.nonNull, Entity.rawType, "toEntity")
			.addAnnotation(CodeGenAnnotation.override);
		method.code()
		.printfln("return entity;");
	}

	/**
	 * Adds, for one attribute, static awt and wt fields and protected a and aw helper methods,
	 * each only when a member of that name is not already present, so repeat calls do not
	 * duplicate them. It then adds public set, tryGet, has, get, modify and addTo methods as
	 * selected by flags.
	 */
	public void addAccesors(
			@NonNull AttributeType<?> attr, 
			@Nullable Type<?> attrWrapperValueType,
			int modifiers,
			int flags) {
		addImport(CommonUtil.class);
		
		@NonNull String vType = attr.valueType().codeGenTypeString(1);
		
		boolean isNullable = EntityUtil.isNullable(attr);
		
		@NonNull CodeGenType aType = 
				CodeGenType.valueOf(Attribute.class, vType);

		// When an override type is given, accessors expose that type while the attribute keeps its
		// own; the AttributeWrapper type parameters carry both, exposed type first.
		@NonNull Type<?> valueType = CommonUtil.firstNonNull(
				attrWrapperValueType,
				attr.valueType());
		
		@NonNull TypeCodeGenerator awType = CodeGenType.valueOf(
				AttributeWrapper.class, 
				valueType.codeGenTypeString(1),
				attr.valueType().codeGenTypeString(1)
		);
		
		valueType.codeGenWriteImports(codeCtx);
		attr.valueType().codeGenWriteImports(codeCtx);
		TypeCodeGenerator returnType = CodeGenAnnotation.nonNull.wrap(CodeGenType.valueOf(name()));
		
		@NonNull TypeCodeGenerator awtType = 
				CodeGenType.valueOf(AttributeWrapperType.class, 
								valueType.codeGenTypeString(1),
								attr.valueType().codeGenTypeString(1)
				);

		// Holds the AttributeWrapperType that the generated aw method passes to attributeWrapper.
		@NonNull String wrapperTypeField = StringUtil.toMemberName("awt", attr.attributeName());
		if (this.tryGetField(wrapperTypeField) == null) {
			try {
				@NonNull CodeGenReference attrRef = attr.codeGenReference();
				@NonNull CodeGenReference attrValueTypeRef =
						valueType.codeGenReference();
				@NonNull CodeGenField<?> attrField = 
					this.addField(
							Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL, 
							CodeGenAnnotation.nonNull, 
							awtType, 
							wrapperTypeField)
					.setInitializer("new AttributeWrapperType<>(CommonUtil.asNonNull($[#1]), $[#2])",
							attrRef.codeGenExpression(codeCtx, 0),
							attrValueTypeRef.codeGenExpression(codeCtx, 0)
					);
					
				this.javaDoc.writeJavaDoc(attr.attributeName(),attrField.javaDoc());
			} catch (Exception e) {
				e.printStackTrace();
				if (this.tryGetField(wrapperTypeField) == null)
					return;
			}
		}

		@NonNull String wrappedTypeField = StringUtil.toMemberName("wt", attr.attributeName());
		if (this.tryGetField(wrappedTypeField) == null) {
			try {
				@NonNull CodeGenType typeOfValue = CodeGenType.valueOf(Type.class, 
						valueType.codeGenTypeString(1));
				@NonNull CodeGenField<?> attrField = 
					this.addField(
							Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL, 
							CodeGenAnnotation.nonNull, 
							typeOfValue,
							wrappedTypeField)
					.setInitializer("$[#1]", 
							valueType.codeGenReference().codeGenExpression(codeCtx, 0)
					);
					
				this.javaDoc.writeJavaDoc(attr.attributeName(),attrField.javaDoc());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@NonNull String attrMethod = StringUtil.toMemberName("a", attr.attributeName());
		
		if (this.tryGetMethod(attrMethod) == null) {
			@NonNull CodeGenMethod<?> aMethod = this.addMethod(Modifier.PROTECTED | Modifier.FINAL, CodeGenAnnotation.nonNull, aType, attrMethod)
			.code()
			.printfln("return super.attribute(CommonUtil.asNonNull($[#1]));",attr.codeGenReference().codeGenExpression(codeCtx, 0))
			.done();
			this.javaDoc.writeJavaDoc(attr.attributeName(), aMethod.javaDoc());
			// The @return line is added only when the repo supplied text, so attributes without
			// documentation get no javadoc at all.
			if (!aMethod.javaDoc().isEmpty())
				aMethod.javaDoc()
					.println()
					.println("@return AttributeType definition for the attribute");
		}			
		
		@NonNull String attrWrapperMethod = StringUtil.toMemberName("aw", attr.attributeName());

		@NonNull String accessMethod = attrWrapperMethod;
		
		if (this.tryGetMethod(attrWrapperMethod) == null) {
			@NonNull CodeGenMethod<?> awMethod = this.addMethod(Modifier.PROTECTED | Modifier.FINAL, CodeGenAnnotation.nonNull, awType, attrWrapperMethod)
			.code()
			.printfln("return super.attributeWrapper($[#1]);",wrapperTypeField)
			.done();
			this.javaDoc.writeJavaDoc(attr.attributeName(), awMethod.javaDoc());
			if (!awMethod.javaDoc().isEmpty())
				awMethod.javaDoc()
					.println()
					.println("@return AttribiuteWrapper for the attribute");
		}
		
		// The generated setter accepts null and returns this, so calls can be chained.
		if (IntFlags.areAnyFlagsSet(flags,SET)) {
			@NonNull String setMethod = StringUtil.toMemberName("set", attr.attributeName());
			@NonNull CodeGenMethod<?> method = this.addMethod(modifiers,returnType, setMethod)
			.addParameter(Modifier.FINAL, CodeGenAnnotation.nullable, valueType, "value").done()
			.code()
			.printfln("$[#1]().setValue(ctx, value);", accessMethod)
			.println("return this;")
			.done();
			this.javaDoc.writeJavaDoc(attr.attributeName(), method.javaDoc());
			if (!method.javaDoc().isEmpty())
				method.javaDoc()
					.println()
					.println("@param value New attribute value")
					.println("@return This object, for chaining");
		}
		
		// tryGet is emitted only for nullable attributes, even when TRYGET is set.
		if (IntFlags.areAnyFlagsSet(flags,TRYGET) && isNullable) {
			@NonNull String trygetMethod = StringUtil.toMemberName("tryGet", attr.attributeName());
			@NonNull CodeGenMethod<?> method = this.addMethod(modifiers, CodeGenAnnotation.nullable, valueType, trygetMethod)
			.code()
			.printfln("return $[#1]().tryGetValue(ctx);",accessMethod)
			.done();
			this.javaDoc.writeJavaDoc(attr.attributeName(), method.javaDoc());
			if (!method.javaDoc().isEmpty())
				method.javaDoc()
					.println()
					.println("@return Attribute's value (which may be null)");
		}
		
		// has reports whether tryGetValue returns a non-null value.
		if (IntFlags.areAnyFlagsSet(flags, HAS)) {
			@NonNull String trygetMethod = StringUtil.toMemberName("has", attr.attributeName());
			@NonNull CodeGenMethod<?> method = this.addMethod(modifiers, boolean.class, trygetMethod)
			.code()
			.printfln("return $[#1]().tryGetValue(ctx) != null;",accessMethod)
			.done();
			this.javaDoc.writeJavaDoc(attr.attributeName(), method.javaDoc());
			if (!method.javaDoc().isEmpty())
				method.javaDoc()
					.println()
					.println("@return True if the value has a non-null value.");
		}
		
		// get goes through getValue and is declared non-null; its javadoc states that a null value
		// throws NoSuchElementException, which is why that class is imported only when javadoc is
		// written.
		if (IntFlags.areAnyFlagsSet(flags,GET)) {
			@NonNull String getMethod = StringUtil.toMemberName("get", attr.attributeName());
			@NonNull CodeGenMethod<?> method = this.addMethod(modifiers, CodeGenAnnotation.nonNull, valueType, getMethod)
			.code()
			.printfln("return $[#1]().getValue(ctx);",accessMethod)
			.done();
			this.javaDoc.writeJavaDoc(attr.attributeName(), method.javaDoc());
			if (!method.javaDoc().isEmpty()) {
				this.addImport(NoSuchElementException.class);
				method.javaDoc()
					.println()
					.println("@return Attribute's non-null value")
					.println("@throws NoSuchElementException if the attribute's value is null");
			}
		}

		// Collection helpers exist only when the exposed value type is a TypedCollectionType and
		// ADDTO_LIST is set.
		if (valueType instanceof @NonNull TypedCollectionType<?,?>collectionType) {
			@NonNull Type<?> elementType = collectionType.elementType();
			if (IntFlags.areAnyFlagsSet(flags,ADDTO_LIST)) {
				@NonNull String updateMethodName = 
						StringUtil.toMemberName("modify",attr.attributeName());
				// The generated modify returns the current collection when the wrapper already
				// holds a set, non-null value; otherwise it instantiates a new collection of the
				// value type, copied from the existing value or empty when there is none.
				@NonNull CodeGenMethod<?> updateMethod = 
						addMethod(modifiers, CodeGenAnnotation.nonNull, valueType, updateMethodName)
				.code()
				.printfln("final \\@NonNull $[#1] aw = $[#2]();",awType.codeGenTypeString(1),attrWrapperMethod)
				.printfln("final \\@Nullable $[#1] value = aw.tryGetValue(ctx);", collectionType.codeGenTypeString(1))
				.println()
				.println("if (aw.hasSetValue() && value != null) {")
				.indent()
				.println("return value;")
				.done()
				.println("}")
				.println("else if (value != null) {")
				.indent()
				.printfln("return aw.attrWrapperType().valueType().instantiate(ctx, value);"
						,collectionType.codeGenTypeString(1)
						,collectionType.codeGenReference()
				)
				.done()
				.println("}")
				.println("else {")
				.indent()
				.printfln("return aw.attrWrapperType().valueType().instantiate(ctx);"
						,collectionType.codeGenTypeString(1)
						,collectionType.codeGenReference()
				)
				.done()
				.println("}")
				.done();
				this.javaDoc.writeJavaDoc(attr.attributeName(), updateMethod.javaDoc());
				if (!updateMethod.javaDoc().isEmpty()) {
					this.addImport(NoSuchElementException.class);
					updateMethod.javaDoc()
						.println()
						.println("@return A modifiable copy of the attribute's value");
				}

				// addTo fetches a modifiable collection through modify, appends each argument in
				// order and stores the result back with setValue, so the change is recorded even
				// when modify built a new collection.
				@NonNull String addToMethodName = StringUtil.toMemberName("addTo",attr.attributeName());
				this.addMethod(modifiers,returnType, addToMethodName)
				.addParameter(Modifier.FINAL, CodeGenAnnotation.nonNull,elementType, "@NonNull ... values").done()
				.code()
				.printfln("final \\@NonNull $[#1] aw = $[#2]();",awType.codeGenTypeString(1),attrWrapperMethod)
				.printfln("final \\@NonNull $[#1] collection = $[#2]();",collectionType.codeGenTypeString(1),updateMethodName)
				.println()
				.printfln("for ($[#1] value: values) {",elementType)
				.println("\tcollection.add(value);")
				.println("}")
				.println()
				.println("aw.setValue(ctx, collection);")
				.println("return this;")
				.done()
				.javaDoc()
				.println("Adds a value to this attribute's collection")
				.println()
				.println("@param values Value to add to the attribute's collection value")
				.println("@return This object, for chaining")
				.done();
			}
		}
	}
	
	/**
	 * Registers this file under the bean name and rejects a second registration of that name. Only
	 * classes whose simple name ends in "Wrapper" publish their name on the entity type's facet,
	 * where the constructor of a child entity's wrapper looks for its superclass.
	 */
	public void registerGenerator(@NonNull MultiPartName beanName) {
		if (genCtx.classFiles.containsKey(beanName.toString()))
			throw new IllegalStateException();
		genCtx.classFiles.put(beanName.toString(),this);
		if (simpleName().endsWith("Wrapper")) {
			@Nullable ClassFileGenerators generators = 
					genCtx.entityType.tryGetFacet(ClassFileGenerators.facetKey);
			if (generators != null)
				generators.setWrapperClassName(name());
		}
	}

	public static ClassFileGenerator.EntityClassFileGenerator beanSupport(@NonNull MultiPartName beanName,
			int modifiers) {
		// Enables toString, toFacet and toEntity support by default.
		return beanSupport(beanName, modifiers, TOSTRING | TOFACET | TOENTITY);
	}
	
	public static ClassFileGenerator.EntityClassFileGenerator beanSupport(@NonNull MultiPartName beanName,
			int modifiers,
			int classFlags) {
		
		return new ClassFileGenerator.EntityClassFileGenerator() {
	
			@SideEffectFree
			@Override
			public @NonNull String toString() {
				return "BeanClassFile.support["+beanName+"]";
			}

			// Registration comes first so later attribute generators can find this file; javadoc
			// is read before constructors so their docs come from the repo, and the digest is
			// fixed before anything can be written.
			@Override
			public void generateClassFile(@NonNull ClassFileGenerationContext genCtx) {
				@NonNull MultiPartName className = genCtx.expand(beanName);
				@NonNull WrapperClassFile classFileGen = 
						new WrapperClassFile(genCtx, className, Modifier.PUBLIC,classFlags);
				// Registered under the unexpanded beanName, the same key beanAttrSupport looks up,
				// not under the expanded className.
				classFileGen.registerGenerator(beanName);
				classFileGen.readJavaDoc(true);
				classFileGen.addDigest();
				classFileGen.addConstructors(modifiers);
				classFileGen.addOverrideMethods(modifiers);
				if (classFileGen.supportsToEntity())
					classFileGen.addToEntity();
			}

		};
	}	

	public static @NonNull AttributeTypeBuilder beanAttrSupport(
			@NonNull MultiPartName beanName,
			int modifiers,
			int attrFlags) {
		// Without an override type, accessors expose the attribute's own value type.
		return beanAttrSupport(beanName, null, modifiers, attrFlags);
	}
	
	public static @NonNull AttributeTypeBuilder beanAttrSupport(
			@NonNull MultiPartName beanName,
			@Nullable Type<?> beanAttrType,
			int modifiers,
			int attrFlags) {
		return new AttributeTypeBuilder() {
			@Override
			public void build(@NonNull AttributeType<?> attrType) {
				ClassFileGenerator gen = new ClassFileGenerator() {
					@Override
					public void generateClassFile(@NonNull ClassFileGenerationContext genCtx) {
						// If no bean with this name has been registered yet, the attribute is
						// logged at INFO level and gets no accessors.
						if (!genCtx.classFiles.containsKey(beanName.toString())) {
							ClassFileGenerationContext.logger.log(genCtx.ctx,Level.INFO,"Could not find bean class $[#1] for $[#2]",beanName,attrType);
							return;
						}
						// Assumes the entry registered under the bean name is a WrapperClassFile;
						// registerGenerator is the only writer of classFiles here.
						@NonNull WrapperClassFile genFile = 
							(WrapperClassFile) CommonUtil.asNonNull(
									genCtx.classFiles.get(beanName.toString())
							);
						genFile.addAccesors(attrType, beanAttrType, modifiers, attrFlags);
					}
				};
				attrType.entityType().getOrCreateFacet(ClassFileGenerators.facetKey)
					.addGenerator(gen);
			}
		};
	}
}
