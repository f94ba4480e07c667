/*
 * Describes one named, numbered attribute of an entity type together with the type of value it
 * holds, and serves as the type of the Attribute<T> instances that carry such values. Its key
 * combines the owning entity's key with the attribute name. Extra lookup keys are registered with
 * the owning entity type. The digest includes the value type only when it is neither the owning
 * entity nor a typed collection of it. The print and code-generation methods render the attribute
 * alongside its value type.
 */
package com.alvefen.core.entity;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.collection.TypedCollectionType;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An AttributeType describes a single named field in an
 * EntityType.
 */
public class AttributeType<T extends @Nullable Object>
	extends Type<Attribute<T>> {

	/**
	 * Printed by print as the attribute number.
	 */
	final @NonNegative int ordinal;
	final EntityType entityType;
	final Type<T> valueType;

	AttributeType(
			EntityType entityType,
			String name,
			Type<T> valueType,
			@NonNegative int ordinal) {
		super(new AttributeTypeKey<T>(
				entityType.typeKey(),
				name),
				12);
		this.entityType = entityType;
		this.valueType = valueType;
		this.ordinal = ordinal;
	}

	protected OrdinalSet<TypeFacet<?, ?, ?>> facets() {
		return facets;
	}

	@Override
	public AttributeType<T> addKey(Object key) {
		// Writes directly into the owning entity's attributeLookup under the given key, whereas
		// addKeys goes through the entity's registerKeys.
		entityType.attributeLookup.put(key, this);
		return this;
	}

	public AttributeType<T> addKeys(Object ... keys) {
		entityType.registerKeys(this,keys);
		return this;
	}

	public @NonNegative int ordinal() {
		return ordinal;
	}

	public MultiPartName name() {
		return typeKey().typeName();
	}

	public String attributeName() {
		// The short form of the full type name; AttributePath appends this as one part of its name
		// path.
		return name().shortName();
	}

	public EntityType entityType() {
		return entityType;
	}

	public Type<T> valueType() {
		return valueType;
	}

	public AttributeType<T> include(AttributeTypeBuilder builder) {
		builder.build(this);
		return this;
	}

	public AttributeType<T> include(
			AttributeTypeBuilder.TypedAttributeTypeBuilder<T> builder) {
		builder.build(this);
		return this;
	}

	@Override
	public void digest(DigestWriter digest) {
		super.digest(digest);
		// Value types that refer back to the owning entity, either directly or as a typed
		// collection's element type, are left out. Any other value type is written after the base
		// digest.
		if (valueType == entityType)
			return;
		if (valueType instanceof TypedCollectionType<?,?> typed
				&& typed.elementType() == entityType)
			return;
		if (valueType != entityType)
			digest.write(valueType);
	}

	@Override
	public void print(ActorContext ctx,TextPrinter writer, Level level) {
		// INFO or above prints only the name. Lower levels print value type, name, flags and
		// ordinal on one line, then each facet on its own line.
		if (level.greaterThanOrEqualTo(Level.INFO))
			writer.print(toString());
		else {
			writer.printfln("@white Attribute #$[#4]. $[#1] @end @blue $[#2]@white ($[#3]) @end",
					valueType.toString(),
					toString(),
					IntFlags.toString(flags,new String[]{"CLOSED"}),
					ordinal);
			if (!this.facets.isEmpty()) {
				// startFormat and endFormat bracket the facet lines so that only they are
				// indented.
				writer.startFormat(Indent.format);
				for (TypeFacet<?,?,?> facet: this.facets.toList())
					writer.println(level,facet);
				writer.endFormat();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public AttributeTypeKey<T> typeKey() {
		// The constructor gives super an AttributeTypeKey<T>, which this cast narrows back to.
		return (AttributeTypeKey<T>)typeKey;
	}

	@Override
	public boolean isInstance(Object obj) {
		// Only Attribute objects whose type() equals this attribute type match; anything else,
		// including null, gives false.
		if (obj instanceof Attribute)
			return this.equals(((Attribute<?>)obj).type());
		return false;
	}

	@Override
	public Attribute<T> cast(Object obj) {
		return (Attribute<T>) Attribute.class.cast(obj);
	}

	@Override
	protected void process(TypeSystem typeSystem) {
		super.process(typeSystem);
	}

	@Override
	public void codeGenWriteImports(CodeContext ctx) {
		// Adds this class plus whatever imports the value type needs, matching the text
		// codeGenTypeString produces.
		ctx.addImport(getClass());
		valueType.codeGenWriteImports(ctx);
	}

	@Override
	public String codeGenTypeString(int usageFlags) {
		// Example: a value type rendering as "String" gives "AttributeType<String>".
		return "AttributeType<" + valueType.codeGenTypeString(usageFlags) + ">";
	}
}
