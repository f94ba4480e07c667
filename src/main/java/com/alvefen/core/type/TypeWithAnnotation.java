/*
 * Wraps a base Type with a list of annotation classes and renders them in Java source form.
 * Instances come from of, which derives a SystemKey from the base type's key and the annotation
 * list. It returns any type already registered under that key, and otherwise constructs and
 * registers a new one. toString and javaDeclaration put the annotations before the type, or before
 * the last "[]" for arrays. nonDeclaredTypeDefinition emits source for an of call that rebuilds
 * this type.
 */
package com.alvefen.core.type;

import com.alvefen.core.entity.code.ClassFileBuilder;
import com.alvefen.core.key.SystemKey;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class TypeWithAnnotation<JT>
extends Type<JT> {
	private final @NonNull Type<JT> baseType;
	private final @NonNull List<Class<? extends Annotation>> annotations;
	private TypeWithAnnotation(@NonNull SystemKey systemKey, @NonNull Type<JT> baseType,
			@NonNull List<Class<? extends Annotation>> annotations) {
		// Takes the type system, Java class and compatible types from the base type, so the
		// annotated type matches its base on these.
		super(baseType.typeSystem(), systemKey, baseType.javaClass(), baseType.compatibleTypes());
		this.baseType = baseType;
		this.annotations = annotations;
	}

	public @NonNull Type<JT> baseType() {
		return baseType;
	}

	public @NonNull List<Class<? extends Annotation>> annotations() {
		return annotations;
	}
	
	@Override
	public @NonNull String	toString() {
		@NonNull StringJoiner	sj	= new StringJoiner(" ");
		for (Class<? extends Annotation> annotation : annotations) 
			sj.add("@" + annotation.getSimpleName());
		
		if ( baseType.javaClass().isArray() ) {
			String	value = baseType.toString();
			int closing = value.lastIndexOf("[]");
			// For base "int[][]" with @NonNull, closing is 5 and the result is "int[] @NonNull[]".
			// When "[]" is missing or at index 0, the code falls through to the plain prefix form.
			if ( closing>0 ) {
				return value.substring(0, closing) + " " + sj.toString() + "[]";
			}
		}
		sj.add(baseType.toString());
		return sj.toString();
	}
	
	@Override
	public @NonNull String	javaDeclaration(@Nullable ClassFileBuilder builder) {
		@NonNull StringJoiner	sj	= new StringJoiner(" ");
		for (Class<? extends Annotation> annotation : annotations) {
			// With a null builder no imports are recorded, but the simple names are still emitted.
			if ( builder!=null )
				builder.addImport(annotation);
			sj.add("@" + annotation.getSimpleName());
		}
		
		if ( baseType.javaClass().isArray() ) {
			String	value = baseType.javaDeclaration(builder);
			int closing = value.lastIndexOf("[]");
			if ( closing>0 ) {
				return value.substring(0, closing) + " " + sj.toString() + "[]";
			}
		}

		sj.add(baseType.javaDeclaration(builder));
		return sj.toString();
	}

	@Override
	public @NonNull String nonDeclaredTypeDefinition(@Nullable ClassFileBuilder builder) {
		if ( builder!=null )
			builder.addImport(TypeWithAnnotation.class);
		@NonNull StringJoiner clientSj	= new StringJoiner(",");
		for (Class<? extends Annotation> annotation : annotations) {
			if ( builder!=null )
				builder.addImport(annotation);
			clientSj.add(annotation.getSimpleName() + ".class");
		}
		// With base definition X and NonNull and Nullable, this yields "TypeWithAnnotation.of(X,
		// NonNull.class,Nullable.class)", since the joiner puts no space after commas.
		return "TypeWithAnnotation.of(" + baseType.typeDefinition(builder) + ", " + clientSj.toString() + ")";
	}
	
	@SafeVarargs
	public static final <CT>
	@NonNull TypeWithAnnotation<CT>
			of(@NonNull Type<CT> contentType, @NonNull Class<? extends Annotation>... annotations) {
		// Arrays.asList is fixed-size and backed by the varargs array, and it also feeds the key,
		// so equal annotation lists give equal keys.
		@NonNull List<Class<? extends Annotation>>	annotationList = Arrays.asList(annotations);
		@NonNull TypeSystem typeSystem = contentType.typeSystem();
		@NonNull SystemKey systemKey	= SystemKey.valueOf(contentType.systemKey(), TypeWithAnnotation.class, annotationList);
		@Nullable TypeWithAnnotation<CT> foundType = (TypeWithAnnotation<CT>) typeSystem.tryTypeWithKey(systemKey);
		
		// Reuses an already registered instance, so repeated calls with the same base and
		// annotations register the type only once.
		if ( foundType!=null )
			return foundType;
		@NonNull TypeWithAnnotation<CT>	type = new TypeWithAnnotation<CT>(systemKey, contentType,annotationList);
		Type<CT>.@NonNull Builder<TypeWithAnnotation<CT>> builder = type.new Builder<TypeWithAnnotation<CT>>()
				.addKeys(systemKey);
		return builder.register();
	}

}
