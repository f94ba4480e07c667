/*
 * Documented marker annotation for type declarations such as classes and interfaces, kept at
 * runtime; it declares no elements.
 */
package com.alvefen.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ContextualizedType {

}
