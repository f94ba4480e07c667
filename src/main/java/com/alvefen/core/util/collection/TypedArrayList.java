/*
 * An ArrayList that also holds a TypedCollectionType describing its element type, so lists with
 * equal elements but different types are unequal. Instances come either from the constructors or
 * from genericFactory, which ofType passes to each new TypedCollectionType so that type's
 * instantiate calls route back here. The type is fixed at construction and is shared with clones.
 * main registers an int32-to-string converter and then converts integer lists into string lists
 * through the collection types.
 */
package com.alvefen.core.util.collection;

import com.alvefen.core.lang.CollectionWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class TypedArrayList<ET> extends ArrayList<ET>
		implements TypedCollection<ET>, Cloneable {
	
	private static final long serialVersionUID = 1L;

	public static final @NonNull JavaType<@NonNull TypedArrayList<@Nullable ?>> rawType = JavaType.forClass(TypedArrayList.class);

	/**
	 * Set once at construction; equals and hashCode both depend on it, and clone gives the copy
	 * this same instance.
	 */
	private final @NonNull TypedCollectionType<@NonNull TypedArrayList<ET>, ET> type;
	
	public TypedArrayList(@NonNull TypedCollectionType<@NonNull TypedArrayList<ET>, ET> type) {
		this.type = type;
	}

	public TypedArrayList(@NonNull Type<ET> elementType) {
		// Builds a new TypedCollectionType through ofType, which wires in this class's factory.
		this.type = ofType(elementType);
	}

	public TypedArrayList(@NonNull TypedCollectionType<@NonNull TypedArrayList<ET>, ET> type, @NonNull Collection<? extends ET> c) {
		super(c);
		this.type = type;
	}
	
	public TypedArrayList(@NonNull TypedCollectionType<@NonNull TypedArrayList<ET>, ET> type, int initialCapacity) {
		super(initialCapacity);
		this.type = type;
	}
	
	@Override
	@SideEffectFree
	public @NonNull TypedArrayList<ET> clone() {
		// The copy constructor puts the element references into a new backing array but reuses the
		// same type object.
		return new TypedArrayList<ET>(type, this);
	}
	
	static final <ET> @NonNull TypedCollectionType<@NonNull TypedArrayList<ET>,ET> castType(@NonNull TypedCollectionType<@NonNull ? extends @NonNull Collection<ET>, ET> type) {
		// Raw unchecked cast: the factory receives types declared for any Collection subtype, and
		// this narrows them to the TypedArrayList parameterization without checking the base type.
		return (TypedCollectionType)type;
	}
	
	@Override
	public @NonNull TypedCollectionType<@NonNull TypedArrayList<ET>, ET> type() {
		return type;
	}
	
	@Override
	@Pure
	public int hashCode() {
		// Combines the type's hash with ArrayList's content hash, matching equals, which requires
		// both to agree.
		return type.hashCode() * 31 + super.hashCode();
	}
	
	@Override
	@EnsuresNonNullIf(result=true, expression={"#1"})
	@Pure
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof @NonNull TypedArrayList<?> comp) {
			// The types are compared first, so two empty lists with different element types are
			// unequal.
			if (!comp.type.equals(this.type))
				return false;
			return super.equals(obj);
		}
		return false;
	}
	
	private static <ET> @NonNull TypedCollectionFactory<@NonNull TypedArrayList<ET>> factory() {
		// The raw cast lets the one shared wildcard factory serve every element type.
		return (TypedCollectionFactory)genericFactory;
	}
	
	/**
	 * Stateless factory shared by all element types; each overload casts the incoming type and
	 * calls the matching constructor, so the size variant only presizes capacity and adds no
	 * elements.
	 */
	static final @NonNull TypedCollectionFactory<@NonNull TypedArrayList<?>> genericFactory = 
			new TypedCollectionFactory<>() {
				@Override
				public <ET> @NonNull TypedArrayList<?> instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type) {
					return new TypedArrayList<ET>(castType(type));
				}

				@Override
				public <ET> @NonNull TypedArrayList<?> instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type, int size) {
					return new TypedArrayList<ET>(castType(type), size);
				}

				@Override
				public <ET> @NonNull TypedArrayList<?> instantiate(@NonNull TypedCollectionType<? extends @NonNull Collection<ET>, ET> type,
						@NonNull Collection<? extends @NonNull ET> c) {
					return new TypedArrayList<ET>(castType(type), c);
				}
			};
	
	/**
	 * Fluent form of add that returns this for chaining instead of ArrayList's boolean.
	 */
	public @NonNull TypedArrayList<ET> addItem(ET element) {
		super.add(element);
		return this;
	}
	
	public @NonNull TypedArrayList<ET> addFromStream(@NonNull Stream<? extends @NonNull ET> stream) {
		// Terminal operation: the stream is consumed and cannot be reused afterwards.
		stream.forEach(this::add);
		return this;
	}

	public @NonNull TypedArrayList<ET> addAll(@NonNull CollectionWriter<? extends ET> writer) {
		// Control is inverted: the writer receives this list and decides what to add to it.
		writer.add(this);
		return this;
	}
	
	public static <ET> @NonNull TypedCollectionType<@NonNull TypedArrayList<ET>, ET> ofType(@NonNull Type<ET> elementType) {
		// Each call builds a new TypedCollectionType pairing the typedArrayList base with the
		// element type and this class's factory.
		return new TypedCollectionType<>(CollectionTypes.typedArrayList, elementType, TypedArrayList.<ET>factory());
	}
	
	public static <ET> @NonNull TypedArrayList<ET> valueOf(@NonNull Type<ET> elementType) {
		// Instantiating through the type routes through genericFactory, so the result carries the
		// newly built type.
		return TypedArrayList.<ET>ofType(elementType).instantiate();
	}
	
	public static void main(String[] parms) {
		try (
			ActorContext ctx = SaSystem.system().newCommandLineContext();
		) {
			
			// Wraps each converted number in arrow markers; both conversions below rely on this
			// for their elements.
			JavaTypes.string.convertsFrom(JavaTypes.int32, (c, v) -> "--->" + v + "<----");
			
			TypedArrayList<@NonNull Integer> intArray = (TypedArrayList)CollectionTypes.typedArrayList.ofType(JavaTypes.int32).instantiate();
			for (int idx = 100; idx < 120; ++idx) {
				intArray.add(idx);
			}
			
			TypedArrayList<@NonNull String> strArray = (TypedArrayList)CollectionTypes.typedArrayList.ofType(JavaTypes.string).convert(ctx, Type.valueOf(intArray), intArray);
			for (Object value : strArray) {
				System.out.println(value);
			}
			ArrayList<Integer> intArray2 = new ArrayList<>();
			for (int idx = 100; idx < 120; ++idx) {
				intArray2.add(idx);
			}
			// The source type is described through the arrayList raw type, while the target type
			// built by ofType here supplies the factory that creates the result.
			strArray = (TypedArrayList)ofType(JavaTypes.string).convert(ctx, CollectionTypes.arrayList.ofType(JavaTypes.int32), intArray2);
			for (Object value : strArray) {
				System.out.println(value);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
