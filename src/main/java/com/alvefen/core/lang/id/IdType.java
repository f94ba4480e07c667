/*
 * Type descriptor that ties an id class to its ordinal key and to the supplier that rebuilds an
 * instance from bytes. Its constructor registers the key and class with the default type system,
 * which lets Id.readId resolve a key read from a stream. Public creation goes through valueOf,
 * limited to ordinals 10 to 19, or internalValueOf.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.lang.IntFlags;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

public class IdType<JT extends @NonNull Id> extends Type<JT> {
	private final @NonNull Class<JT> idClass;
	/**
	 * Package-visible so that Id.readId can call it after it has already consumed the type key;
	 * the supplier reads only the fields that follow.
	 */
	final @NonNull IdSupplier<JT> supplier;
	
	public static final @NonNull @UnknownKeyFor int USER_ID_START = 10;
	
	
	public static final @NonNull @UnknownKeyFor int USER_ID_END = 19;

	
	IdType(@NonNegative int ordinal,@NonNull Class<JT> idClass, @NonNull IdSupplier<JT> supplier) {
		super(new IdTypeKey<JT>(ordinal));
		this.idClass = idClass;
		this.supplier = supplier;
		// Because registration happens here, an id type becomes readable as soon as the static
		// field holding it is initialized.
		TypeSystem.defaultTypeSystem.registerTypeKeys(this,typeKey,idClass);
	}
	
	public static <JT extends @NonNull Id> @NonNull IdType<JT> valueOf(@NonNegative int ordinal,@NonNull Class<JT> idClass, @NonNull IdSupplier<JT> supplier) {
		// Both ends are inclusive: 10 and 19 pass, while 9 and 20 throw.
		if (ordinal<USER_ID_START||ordinal>USER_ID_END)
			throw new IllegalStateException("ID's must be in the range ["+USER_ID_START+","+USER_ID_END+"]");
		
		return new IdType<>(ordinal,idClass,supplier);
		
	}
	
	public static <JT extends @NonNull Id> @NonNull IdType<JT> internalValueOf(@NonNegative int ordinal,@NonNull Class<JT> idClass, @NonNull IdSupplier<JT> supplier) {
		// The class-name check runs only when assertions are enabled; otherwise any ordinal and
		// class are accepted.
		assert idClass.getName().startsWith("com.alvefen.");
		return new IdType<>(ordinal,idClass,supplier);
	}

	@Override
	public @NonNull IdTypeKey<JT> typeKey() {
		return (IdTypeKey<JT>)typeKey;
	}

	@Override
	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		ctx.addImport(idClass);
	}

	@Override
	public @NonNull String codeGenTypeString(@UnknownKeyFor int usageFlags) {
		// flag 32 requests the fully qualified class name
		if (IntFlags.areAllFlagsSet(usageFlags,32))
			return idClass.getName();
		return idClass.getSimpleName();
	}
	
	@Override
	public @UnknownKeyFor boolean isInstance(@NonNull Object obj) {
		return idClass.isInstance(obj);
	}

	@Override
	public @NonNull JT cast(@NonNull Object obj) {
		return idClass.cast(obj);
	}
	
	@Override
	protected void process(@NonNull TypeSystem typeSystem) {
	}

	public interface IdSupplier<JT extends @NonNull Id> {
		public @NonNull JT readId(@NonNull ByteReader reader);
	}

}
