/*
 * Builds the system object from an ObjectReader. The constructor takes the caller's context
 * properties as the system properties and creates an internal context that holds only system-role
 * credentials. It then fills a separate child property set with a nested "data" set and the
 * mutable name and id holders, and reads the reader's content into that set. The registered type
 * converts an instance to that child set for property reading or writing, so serialization never
 * touches the system properties.
 */
package com.alvefen.core.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.credentials.ImmutableCredentialsSet;
import com.alvefen.core.credentials.MutableCredentialsSet;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.property.PropertyWriter;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.system.SystemInternalCredentials.SystemInternalRole;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.MutableTypedValue;

import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class SaSystemImpl
implements
		SaSystem,
		Debuggable {
	/**
	 * Converting to PropertyWriter or PropertyReader yields childProperties, and converting from
	 * an ObjectReader runs the private constructor with the converter's context.
	 */
	@ClassType
	public static final @NonNull SimpleJavaType<SaSystemImpl> type = (SimpleJavaType<SaSystemImpl>) SimpleJavaType.builder(SaSystemImpl.class, SaSystem.type)
			.addKeys("SaSystemImpl")
			.convertsTo((c, k, v) -> ((SaSystemImpl) v).childProperties, PropertyWriter.type, PropertyReader.type)
			.convertsFrom((c, k, v) -> new SaSystemImpl(c, v), ObjectReader.type)

			.register();
	/*
	 * The system properties are kept apart from the child property set.
	 */
	private final @NonNull PropertySet systemProperties;
	private final @NonNull PropertySet childProperties;
	/**
	 * Starts as "default" and is registered as the "name" child property; toString shows its
	 * current value.
	 */
	private final @NonNull MutableTypedValue<String> name = new MutableTypedValue.MutableTypedValueImpl<>(Types.string, "default");
	/**
	 * Starts as key number 0 in the short-key domain and is registered as the "id" child property.
	 */
	private final @NonNull MutableTypedValue<SystemKey> id = new MutableTypedValue.MutableTypedValueImpl<>(Types.systemKey,
			new SystemKey(SystemKeyDomain.saShortKey, 0));
	/**
	 * Starts empty and is handed to every factory from contextFactory, so all factories share this
	 * one set.
	 */
	private final @NonNull MutableCredentialsSet credentials = new MutableCredentialsSet();
	private final @NonNull SaSystemContext systemContext;
	private final @NonNull TypeSystem typeSystem;

	private SaSystemImpl(@NonNull ActorContext ctx, @NonNull ObjectReader reader) {
		systemProperties = ctx.properties();
		typeSystem = TypeSystem.defaultTypeSystem;
		// systemProperties must already be assigned here, because the SaSystemContext constructor
		// calls properties() on this object while it is still being built.
		systemContext = new SaSystemContext(
				this,
				typeSystem,
				new ImmutableCredentialsSet(Arrays.asList(new SystemInternalCredentials(SystemInternalRole.system))));

		try {
			// Only a caller holding the initializing role gets a child set created with
			// SaSystem.systemAcl; any other caller gets one made from the name alone.
			if (SystemInternalRole.initializing.hasRole(ctx))
				childProperties = new PropertySet(new MultiPartName("_", "Core", "system"), null, SaSystem.systemAcl);
			else
				childProperties = new PropertySet(new MultiPartName("_", "Core", "system"));

			childProperties.setProperty(
					ctx,
					MultiPartName.valueOf("data"),
					new PropertySet(new MultiPartName("_", "Core", "system", "data")));
			childProperties.setProperty(
					ctx,
					MultiPartName.valueOf("name"),
					name);
			childProperties.setProperty(
					ctx,
					MultiPartName.valueOf("id"),
					id);

			// Reading comes last, so the data, name and id entries already exist in the set when
			// the reader's content is applied.
			childProperties.read(ctx, null, reader);
		} catch (Exception e) {
			// Any failure, checked or not, comes out of the constructor and its ObjectReader
			// converter as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public @NonNull SimpleJavaType<? extends SaSystem> type() {
		return type;
	}

	@Override
	public @NonNull PropertySet properties() {
		return systemProperties;
	}

	@Override
	public @NonNull SaActorContextFactoryImpl contextFactory() {
		return new SaActorContextFactoryImpl(this, credentials, systemProperties, typeSystem);
	}

	@Override
	public @NonNull String toString() {
		return getClass().getSimpleName() + "[name=" + name.value() + ",id=" + id.value() + ", ctx=" + systemContext + "]";
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level)
			throws TypeConversionException {
		// Ignores the requested level and always prints the child properties at FINE.
		childProperties.debug(ctx, out, Level.FINE);
	}

	private static final class SaSystemContext
	extends
			ActorContextImpl {
		private SaSystemContext(@NonNull SaSystem system, @NonNull TypeSystem typeSystem, @NonNull ImmutableCredentialsSet credentials) {
			super(system, typeSystem, credentials, system.properties());
		}
	}
}
