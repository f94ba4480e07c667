/*
 * Compile-time check for @ClassType. For each element annotated in a round, process compares its
 * modifiers with the required public, static and final set, and reports a compiler error at that
 * element when any of them is missing.
 */
package com.alvefen.annotation;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class ClassTypeProcessor extends AbstractProcessor{
	/**
	 * Qualified name of ClassType, the only annotation type this processor declares.
	 */
	private static final Set<String> supportedAnnotations = Collections.singleton(ClassType.class.getName());
	
	private final EnumSet<Modifier> requiredModifiers = EnumSet.of(Modifier.STATIC,Modifier.PUBLIC,Modifier.FINAL);

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
		for (Element element : env.getElementsAnnotatedWith(ClassType.class)) {
			Set<Modifier> modifiers = element.getModifiers();
			// containsAll lets extra modifiers pass. For example, public static String x in class
			// Foo reports "Foo.x must be a public final static field".
			if (!modifiers.containsAll(requiredModifiers))
				processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
						element.getEnclosingElement().getSimpleName() + "." + element.getSimpleName() + " must be a public final static field", element);	
		}			
		// Returning true claims the annotation, so later processors are not asked about it.
		return true;
	}

	@Override
	public Set<String> getSupportedAnnotationTypes() {
		return supportedAnnotations;
	}
}
