/*
 * Produces source expressions that refer to constants, either a static field or a field reached
 * through another reference. It also attaches such references to public static Type constants
 * found by reflection.
 */
package com.alvefen.core.text.writer.code;

import com.alvefen.core.type.Type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.checkerframework.dataflow.qual.SideEffectFree;

@FunctionalInterface
public interface CodeGenReference {
	String codeGenExpression(CodeContext codeCtx,int flags);

	static CodeGenReference forStaticField(Field field) {
		return new CodeGenReference() {
			@Override
			@SideEffectFree
			public String toString() {
				return field.getDeclaringClass().getSimpleName()+"."+field.getName();
			}

			@Override
			public String codeGenExpression(CodeContext codeCtx, int flags) {
				// The declaring class is imported so the simple-name form compiles. toString gives
				// the same text without touching imports, and flags are ignored.
				codeCtx.addImport(field.getDeclaringClass());
				return field.getDeclaringClass().getSimpleName()+"."+field.getName();
			}
		};
	}

	static CodeGenReference forField(CodeGenReference parent,Field field) {
		return new CodeGenReference() {
			@Override
			@SideEffectFree
			public String toString() {
				return parent+"."+field.getName();
			}

			@Override
			public String codeGenExpression(CodeContext codeCtx, int flags) {
				return parent.codeGenExpression(codeCtx,flags)+"."+field.getName();
			}
		};
	}

	static void processReferences(Class<?> clazz) {
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			try {
				if (Modifier.isPublic(mod)
						&& Modifier.isStatic(mod)
						&& field.canAccess(null)
						&& Type.class.isAssignableFrom(field.getType())) {
					Type<?> type = (Type<?>) field.get(null);
					// Null constants and constants that already carry a reference are left alone.
					// Any exception is printed, and the scan moves on to the next field.
					if (type!=null && type.tryGodeGenReference()==null) {
						type.setCodeGenReference(CodeGenReference.forStaticField(field));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
