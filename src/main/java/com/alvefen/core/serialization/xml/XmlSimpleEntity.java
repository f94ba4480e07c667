/*
 * Gives an entity type one XML element name and a strict flag, and registers a converter that
 * wraps entities of that type in an XmlSimpleEntitySerializer. The static factories return
 * EntityBuilder objects. When one runs against an entity type builder, it creates the facet and
 * calls the private build step, which adds the facet, its typed name key and the converter.
 * attributes() gathers the XML facets of the type's attributes, ordered by sequence. Equality and
 * hashing depend only on the XML name.
 */
package com.alvefen.core.serialization.xml;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.EntityBuilder;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.LineNumbered;
import com.alvefen.core.serialization.json.JsonAttributeSequence;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.SequencedList;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.TypedValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class XmlSimpleEntity implements XmlEntity, Debuggable {

	@ClassType
	public static final SimpleJavaType<XmlSimpleEntity> type =
			SimpleJavaType
	            .builder(XmlSimpleEntity.class, Facet.type)
	            .declaration(XmlSimpleEntity.class, "type")
	            .register();
	
	protected final @NonNull EntityType entityType;
	protected final @NonNull TypedValue<MultiPartName> xmlName;
	/**
	 * When true, XmlSimpleEntitySerializer.parseContent throws NoSuchElementException for an
	 * element label with no matching attribute, or for an attribute with no XmlSerializer. When
	 * false, it only logs and skips the element.
	 */
	protected final boolean strict;
	
	XmlSimpleEntity(@NonNull EntityType entityType, @NonNull MultiPartName xmlName,boolean strict) {
		this.entityType = entityType;
		// The name is wrapped in a typed value under the XmlSerializer.xmlName key so that build()
		// can register it on the entity type as a typed key.
		this.xmlName = new TypedValue.ImmutableTypeValue<>(XmlSerializer.xmlName, xmlName);
		this.strict = strict;
	}
	
	@Override
	public @NonNull Type<? extends XmlSimpleEntity> type() {
		return type;
	}
	
	@Override
	public @NonNull String toString() {
		return new StringHelper(XmlSimpleEntity.class)
				.append(xmlName.value())
				.append("strict",strict)
				.toString();
	}
	
	public boolean isStrict() {
		return strict;
	}
	
	/**
	 * Only the XML name counts, so two facets with the same name but different entity types or
	 * strict flags hash and compare equal.
	 */
	@Override
	public int hashCode() {
		return xmlName.hashCode();
	}
	
	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof XmlSimpleEntity) {
			return xmlName.equals(((XmlSimpleEntity) obj).xmlName);
		}
		return false;
	}
	
	@Override
	public @NonNull Iterable<XmlAttribute> attributes() {
		@NonNull SequencedList<JsonAttributeSequence, XmlAttribute> attrs =
				new SequencedList<>(JsonAttributeSequence.class);
		for (var attr: entityType.attributes()) {
			XmlAttribute xmlAttr = XmlAttribute.tryGetXmlFacet(attr);
			if (xmlAttr == null) {
				continue;
			}
			attrs.add(xmlAttr.sequence(),xmlAttr);
		}
		return attrs;
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.println(toString());
		// Each attribute is debugged through a line-numbered writer, which the try-with-resources
		// closes even if an attribute's debug output throws.
		try (var lineOut = out.start(LineNumbered.format)) {
			for (var xmlAttr: attributes()) {
				Debuggable.debug(ctx, lineOut, level, xmlAttr);
			}
		}
	}
	
	@Override
	public @NonNull MultiPartName xmlName() {
		return xmlName.value();
	}
	
	/**
	 * Adds the facet, then its typed name key, then a converter. The converter ignores its key
	 * argument and wraps the entity value together with this facet; it is registered under both
	 * XmlSimpleEntitySerializer.type and XmlSerializer.type.
	 */
	private void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
		builder.addFacet(this);
		builder.addTypedKey(xmlName);
		builder.convertsTo(
		        (c,k,v) -> new XmlSimpleEntitySerializer (c,v,this),
		        XmlSimpleEntitySerializer.type,XmlSerializer.type);
	}
	
	/**
	 * Non-strict facet whose XML name is only the short name of the entity type being built.
	 */
	public static @NonNull EntityBuilder support() {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				@NonNull MultiPartName xmlName = new MultiPartName(((EntityType) builder.typeBeingBuilt()).multiPartName().shortName());
				@NonNull XmlSimpleEntity facet = new XmlSimpleEntity((EntityType) builder.typeBeingBuilt(), xmlName, false);
				facet.build(builder);
			}
		};
	}
	
	/**
	 * Non-strict facet that uses the given XML name instead of one derived from the entity type.
	 */
	public static @NonNull EntityBuilder support(@NonNull MultiPartName xmlName) {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				@NonNull XmlSimpleEntity facet = new XmlSimpleEntity((EntityType) builder.typeBeingBuilt(), xmlName, false);
				facet.build(builder);
			}
		};
	}
	
	/**
	 * Strict facet whose XML name is the short name of the entity type being built.
	 */
	public static @NonNull EntityBuilder strict() {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				@NonNull MultiPartName xmlName = new MultiPartName(((EntityType) builder.typeBeingBuilt()).multiPartName().shortName());
				@NonNull XmlSimpleEntity facet = new XmlSimpleEntity((EntityType) builder.typeBeingBuilt(), xmlName, true);
				facet.build(builder);
			}
		};
	}
	
	/**
	 * Strict facet with the given XML name.
	 */
	public static @NonNull EntityBuilder strict(@NonNull MultiPartName xmlName) {
		return new EntityBuilder() {
			@Override
			public void build(EntityType.@NonNull EntityTypeBuilderSpi builder) {
				@NonNull XmlSimpleEntity facet = new XmlSimpleEntity((EntityType) builder.typeBeingBuilt(), xmlName, true);
				facet.build(builder);
			}
		};
	}
}
