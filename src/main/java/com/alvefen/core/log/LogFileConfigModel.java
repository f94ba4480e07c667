/*
 * Declares the entity model behind LogFileConfig: an entity type in the system catalog with SSD
 * and JSON serialization support, plus three attributes, of which directory and filePrefix are
 * NotNull and json may be absent. Static initialization creates the type and then its attributes
 * in declaration order. The static block registers the type only after all attributes have been
 * added.
 */
package com.alvefen.core.log;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.NotNull;
import com.alvefen.core.serialization.json.JsonSimpleEntity;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.SystemCatalog;
import com.alvefen.core.type.Types;

import java.io.File;

public class LogFileConfigModel {

	public static final EntityType entityType = SystemCatalog.model.builder()
			.addEntity(LogFileConfigModel.class)
				.declaration(LogFileConfigModel.class, "entityType")
				.include(SsdSimpleEntity.support())
				.include(JsonSimpleEntity.support())
				.typeBeingBuilt();

	public static final AttributeType<File> directory = entityType.builder()
			.addAttribute("directory", Types.javaFile, 20201205L, Long.MAX_VALUE)
				.include(NotNull.support())
				.include(SsdSimpleAttribute.support())
				.done();

	public static final AttributeType<String> filePrefix = entityType.builder()
			.addAttribute("filePrefix", Types.string, 20201205L, Long.MAX_VALUE)
				.include(NotNull.support())
				.include(SsdSimpleAttribute.support())
				.done();

	/**
	 * Not NotNull, so it may be absent; LogFileConfig treats an absent value as false.
	 */
	public static final AttributeType<Boolean> json = entityType.builder()
			.addAttribute("json", Types.bool, 20201205L, Long.MAX_VALUE)
			.include(SsdSimpleAttribute.support())
			.done();

	static {
		entityType.builder().register();
	}

}
