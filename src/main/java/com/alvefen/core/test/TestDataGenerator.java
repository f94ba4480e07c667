/*
 * Declares the one operation that fills an object from a random source, and registers the
 * interface type that implementations convert to.
 */
package com.alvefen.core.test;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.RandomData;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface TestDataGenerator {
	public @ClassType static Type<TestDataGenerator> type = SimpleJavaType
			.builder(TestDataGenerator.class)
			.declaration(TestDataGenerator.class, "type")
			.register();

	void generateTestData(@NonNull RandomData r);
}
