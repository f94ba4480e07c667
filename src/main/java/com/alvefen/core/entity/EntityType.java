/*
 * Defines an entity type: an ordered list of attribute types, a map from several keys to each
 * attribute, and a primary key list. The constructor builds these collections, runs init unless
 * told not to, and then registers the type with the default type system. When the type system
 * later processes the type, process runs postInit, uses reflection over static fields to fill in a
 * missing singleton constructor or code reference, processes each attribute, and swaps the
 * provisional primary key for the primary Index when one exists. Until then, every attribute that
 * is added counts toward the key. The class also prints, digests, checks assignability and
 * instances, and instantiates Entity values.
 */
package com.alvefen.core.entity;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.entity.relation.Index;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.lang.StreamFilter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.text.writer.code.CodeGenReference;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.style.ConsoleStyle;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeFacet;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.CommonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class EntityType extends Type<Entity> {
	
	/**
	 * Attributes in the order they were added; the index each AttributeType receives at creation
	 * is its position in this list.
	 */
	private final @NonNull ArrayList<AttributeType<?>> attributes;
	/**
	 * Maps each attribute's name, its type key and that key's type name, plus any keys added
	 * through registerKeys, to the attribute.
	 */
	final @NonNull HashMap<Object,AttributeType<?>> attributeLookup;
	/**
	 * Until process finds a primary Index, this holds every added attribute, so by default all
	 * attributes together form the key.
	 */
	private @NonNull ArrayList<AttributeType<?>> pk;

	
	public EntityType(@NonNull MultiPartName name) {
		this(name,10,true);
	}
	
	public EntityType(@NonNull MultiPartName name, int initialFacetCount) {
		this(name,initialFacetCount,true);
	}
	
	/**
	 * The type is registered with the default type system after init runs, so a system start that
	 * init sets off (it processes every registered type) leaves this half-built type to a later
	 * process. Passing callInit=false lets a subclass run init after its own field initializers,
	 * which Java runs only after this constructor returns.
	 */
	protected EntityType(@NonNull MultiPartName name, int initialFacetCount, boolean callInit) {
		super(new EntityTypeKey(name),initialFacetCount);
		@NonNull EntityType self = this;
		pk = new ArrayList<>();
		attributes = new ArrayList<>();
		attributeLookup = new HashMap<>();
		if (callInit) 
			self.init();
		// Registration happens after init, so any attributes init adds are already present when
		// the type is registered.
		TypeSystem.defaultTypeSystem.addType(this);
		@NonNull TypeSystem typeSystem = TypeSystem.defaultTypeSystem;
		// Passes the Java class, the name and the name's string form as keys for this type.
		typeSystem.registerTypeKeys(this,getClass(),name,name.toString());
	}
	
	protected @NonNull OrdinalSet<TypeFacet<?,?,?>> facets() {
		return facets;
	}

	@Override
	public @NonNull Entity tryClone(@NonNull Entity value) {
		return value.clone();
	}

	/**
	 * Hook for subclasses to add attributes; the constructor runs it unless callInit is false.
	 */
	protected void init() {
	}
	
	/**
	 * Hook that runs first in process, before reflection and attribute processing.
	 */
	protected void postInit() {
	}

	public @NonNull MultiPartName name() {
		return typeKey().typeName();
	}
	
	public @NonNull List<AttributeType<?>> attributes() {
		// Read-only view over the live list, so attributes added later show up in it.
		return Collections.unmodifiableList(attributes);
	}
	
	public @Nullable AttributeType<?> tryGetAttributeByKey(@NonNull Object key) {
		return attributeLookup.get(key);
	}

	
	public @NonNull AttributeType<?> getAttributeByKey(@NonNull Object key) {
		@Nullable AttributeType<?> attr = tryGetAttributeByKey(key);
		if (attr != null) return attr;
		throw new NoSuchElementException(name(),key);
	}
	
	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer, @NonNull Level level) {
		// At INFO or above only the name is printed; lower levels add attributes, facets and
		// converters in indented sections.
		if (level.greaterThanOrEqualTo(Level.INFO)) {
			writer.print(this.toString());
		} else {
			writer.printfln("@white Entity: @blue $[#1] @white ($[#2])", this.toString(), IntFlags.toString(flags,"CLOSED"));
			writer.startFormat(Indent.format);
			if (!attributes.isEmpty()) {
				writer.startStyle(ConsoleStyle.Underline.on).println("Attributes");
				for(var attrType: attributes) 
					writer.println(level,attrType);
				writer.println();
			}
			if (!facets.isEmpty()) {
				writer.startStyle(ConsoleStyle.Underline.on).println("Facets");
				for(TypeFacet<?,?,?> facet : facets.toList()) {
					writer.printfln("Facet #$[#1]. $[#2]", facet.facetKey().facetOrdinal(), facet.toString());
				}
				writer.println();
			}
			if (!converters.isEmpty()) {
				writer.startStyle(ConsoleStyle.Underline.on).println("Converters");
				for(var conv : converters.entrySet()) {
					writer.println(conv.getKey() + " --> " + this + " : " + conv.getValue());
				}
			}
			writer.endFormat();
		}
	}
	
	// Setup Methods
	public <T> @NonNull AttributeType<T> addAttribute(@NonNull String name, @NonNull Type<T> valueType) {
		@NonNull EntityType self = this;
		// The index is the current attribute count, so the first attribute gets 0, the second 1,
		// and so on.
		@NonNull AttributeType<T> attrType = new AttributeType<T>(self,name,valueType,self.attributes.size());
		// Each new attribute joins the provisional primary key, which process replaces if a
		// primary Index exists.
		self.pk.add(attrType);
		self.attributes.add(attrType);
		// Three keys are bound per attribute; a name reused by a later attribute replaces the
		// earlier mapping without error, unlike in registerKeys.
		self.attributeLookup.put(name, attrType);
		self.attributeLookup.put(attrType.typeKey(), attrType);
		self.attributeLookup.put(attrType.typeKey().typeName(),attrType);
		return attrType;
	}
	
	
	void registerKeys(@NonNull AttributeType<?> attrType, @NonNull Object @NonNull ... keys) {
		// Keys may only be bound to this type's own attributes.
		assert attrType.entityType == this;
		for(@NonNull Object key : keys) {
			@Nullable AttributeType<?> replaced = attributeLookup.put(key, attrType);
			// Binding a key again to the same attribute is allowed; binding it to a different
			// attribute throws.
			if (replaced!=null && replaced != attrType) 
				throw new IllegalStateException("Rebound attribute " + replaced + " with " + attrType + ": key="+key);
		}
	}
	
	// Derives the singleton constructor and code generation references from static and attribute fields
	private void processClass(@Nullable Class<?> rootClass) {
		// Walks from the given class up through its superclasses while they remain EntityType
		// subclasses, and stops early once both constructor and code reference are set.
		for (@Nullable Class<?> clazz = rootClass; clazz!=null && EntityType.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass()) {
			if (constructor!=null && codeReference!=null)  {
				break;
			}
			for (@NonNull Field f : clazz.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.canAccess(null)) {
					// The first static field typed as this class becomes the code reference, and
					// the type it holds instantiates the entities. Later matches are ignored.
					if (getClass().isAssignableFrom(f.getType())) {
						if(codeReference==null) {
							codeReference = CodeGenReference.forStaticField(f);
						}
						if (constructor==null) {
							// The supplier reads the static field at call time and instantiates
							// from the type it holds; any failure is rethrown as RuntimeException.
							setSingleton((c,p)->{
								try {
									return ((EntityType)CommonUtil.asNonNull(f.get(null))).instantiate();
								} catch(Exception e) {
									throw new RuntimeException(e);
								}
							});
						}
					}
				}
			}
		}
		
		// Attribute references are built relative to the type's own reference, so this pass runs
		// only when one exists.
		if (codeReference!=null) {
			@NonNull CodeGenReference entityRef = codeGenReference();
			for(@Nullable Class<?> clazz = rootClass; clazz!=null && EntityType.class.isAssignableFrom(clazz); clazz = clazz.getSuperclass()) {
				for(Field f:clazz.getDeclaredFields()) {
					// Instance AttributeType fields read from this object receive a reference to
					// that field, but only if they have none yet.
					if (!Modifier.isStatic(f.getModifiers()) && f.canAccess(this)) {
						if (AttributeType.class.isAssignableFrom(f.getType())) {
							try {
								@Nullable AttributeType<?> attrType = (AttributeType<?>)f.get(this);
								if (attrType != null && attrType.tryGodeGenReference()==null) {
									attrType.setCodeGenReference(CodeGenReference.forField(entityRef,f));
								}
							} catch(Exception e) {
								// A failure on one field is printed and the loop continues with
								// the remaining fields.
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	

	@Override
	@SuppressWarnings("nullness")
	public @NonNull EntityTypeKey typeKey() {
		return (EntityTypeKey)typeKey;
	}
	@Override
	public void digest(@NonNull DigestWriter digest) {
		super.digest(digest);
		for(@NonNull AttributeType<?> attrType : attributes) {
			attrType.digest(digest);
		}
	}

	@Override
	public boolean isAssignableFrom(@NonNull Type<?> valueType) {
		if (super.isAssignableFrom(valueType))
			return true;
		@NonNull Class<?> thisClass = getClass();
		// For a subclass of EntityType, also accepts a type object whose Java class is this class or a subclass of it.
		@NonNull Class<?> checkClass = valueType.getClass();
		// A plain EntityType never matches here by class, so for it only the inherited check
		// applies.
		return thisClass != EntityType.class && thisClass.isAssignableFrom(checkClass);
	}
	
	@Override
	@SuppressWarnings("nullness")
	public boolean isInstance(@NonNull Object obj) {
		// Matches by equality with this type rather than by assignability, unlike
		// isAssignableFrom.
		if (obj instanceof Entity) {
			return this.equals(((Entity)obj).type());
		} else {
			return false;
		}
	}

	public @NonNull EntityType include(@NonNull EntityTypeBuilder builder) {
		// Lets a builder configure this type; returns this so calls can be chained.
		builder.build(this);
		return this;
	}


	@Override
	public @NonNull Entity cast(@NonNull Object obj) {
		@SuppressWarnings("nullness")
		var ret =  Entity.class.cast(obj);
		return ret;
	}

	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
		// postInit runs first, so anything it sets is in place before reflection fills the
		// remaining gaps.
		postInit();
		if (constructor==null || codeReference==null) {
			processClass(getClass());
		}
		attributes.trimToSize();
		for(@NonNull AttributeType<?> attr : attributes) {
			attr.process(typeSystem);
		}
		
		// A primary Index, if present, replaces the provisional key with its elements; otherwise
		// the list of all attributes stays as the key.
		@Nullable Index pk = Index.tryGetPrimaryKey(this);
		if (pk!=null) {
			this.pk.clear();
			this.pk.addAll(pk.elements());
		} else {
			this.pk.trimToSize();
		}
	}
	
	public @NonNull Collection<AttributeType<?>> primaryKey() {
		// Returns the live list rather than a copy.
		return pk;
	}

	public @NonNull Entity instantiate() { 
		return new Entity(this);
	}

	
	public @NonNull Entity instantiate(@Nullable StreamFilter entityUseCase) { 
		// A null use case falls back to the plain constructor.
		if (entityUseCase != null)
			return new Entity(this,entityUseCase);
		else
			return new Entity(this);
	}

	@Override
	public @NonNull Entity instantiate(@NonNull ActorContext ctx) {
		// The context is not used.
		return instantiate();
	}


	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		ctx.addImport(Entity.class);
	}

	@Override
	public @NonNull String codeGenTypeString(int usageFlags) {
		// With bit value 32 set in usageFlags, the fully qualified name is returned; otherwise the
		// simple name, which the import added by codeGenWriteImports resolves.
		if (IntFlags.areAnyFlagsSet(usageFlags, 32)) 
			return Entity.class.getName();
		return "Entity";
	}

}
