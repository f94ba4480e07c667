package com.alvefen.core.crypto.asn1;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText.FormattedTextWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.NamedType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An ASN.1 OBJECT IDENTIFIER, such as 1.2.840.113549.1.5.13. A registered OID is its own
 * conversion key: its type() is a NamedType of its own, so the conversions registered through its
 * builder (to a name, or to the Asn1Deserializer that reads the parameters following it) apply to
 * this OID only. Oid.of returns the registered instance, so an OID read from a stream finds those
 * conversions; an unregistered OID has the generic type and converts to nothing.
 */
public final class Oid implements Typed<Type<Oid>>, Debuggable {
	public static final @NonNull SimpleJavaType<Oid> genericType = SimpleJavaType.builder(Oid.class).register();

	private static final @NonNull Map<@NonNull List<@NonNull Integer>,@NonNull Oid> registry = new ConcurrentHashMap<>();

	private final @NonNull Integer @NonNull [] arcs;
	private @Nullable Type<Oid> type;
	private @Nullable String declaration;

	private Oid(@NonNull Integer @NonNull [] arcs) {
		this.arcs = arcs.clone();
	}

	/**
	 * The registered instance for these arcs, or a new unregistered one, which converts to
	 * nothing.
	 */
	public static @NonNull Oid of(@NonNull Integer @NonNull ... arcs) {
		@Nullable Oid oid = registry.get(List.of(arcs));
		return oid != null ? oid : new Oid(arcs);
	}

	/**
	 * Builds on the registered instance when there is one, so conversions added twice for the same
	 * arcs end up on one OID.
	 */
	public static @NonNull OidBuilder builder(@NonNull Integer @NonNull ... arcs) {
		return new OidBuilder(of(arcs));
	}

	/**
	 * Converter for a conversion from an OID: (ctx, target type, oid) to the converted value.
	 */
	@FunctionalInterface
	public interface OidConverter<R> {
		R convert(@NonNull ActorContext ctx, @NonNull Type<?> to, @NonNull Oid oid) throws Exception;
	}

	public static final class OidBuilder {
		private final @NonNull Oid oid;

		private OidBuilder(@NonNull Oid oid) {
			this.oid = oid;
		}

		/**
		 * Names the static field that holds the OID, for debug output.
		 */
		public @NonNull OidBuilder declaration(@NonNull Class<?> owner, @NonNull String field) {
			oid.declaration = owner.getSimpleName() + "." + field;
			return this;
		}

		/**
		 * Converts this OID to a value of each target type, e.g. to its name with Types.string.
		 */
		@SafeVarargs
		public final <R> @NonNull OidBuilder convertsTo(@NonNull OidConverter<R> converter, @NonNull Type<? super R> @NonNull ... toTypes) {
			for (Type<? super R> to : toTypes)
				oid.addConverter(to, converter);
			return this;
		}

		/**
		 * An OID stands for itself, so the OID as a key and the OID as a value are the same source:
		 * this registers the conversion as convertsTo does. Used for the Asn1Deserializer that reads
		 * what follows the OID in a stream.
		 */
		@SafeVarargs
		public final <R> @NonNull OidBuilder typeConvertsTo(@NonNull OidConverter<R> converter, @NonNull Type<? super R> @NonNull ... toTypes) {
			return convertsTo(converter, toTypes);
		}

		public @NonNull Oid register() {
			@Nullable Oid registered = registry.putIfAbsent(List.of(oid.arcs), oid);
			return registered != null ? registered : oid;
		}
	}

	private synchronized @NonNull Type<Oid> keyType() {
		@Nullable Type<Oid> type = this.type;
		if (type == null)
			this.type = type = NamedType.builder(genericType, new MultiPartName("oid").append(toString().split("\\."))).register();
		return type;
	}

	private <T> void addConverter(@NonNull Type<T> to, @NonNull OidConverter<? extends T> converter) {
		@NonNull Type<Oid> type = keyType();
		to.convertsFrom(type, (ctx, value) -> {
			try {
				return converter.convert(ctx, to, value);
			}
			catch (TypeConversionException e) {
				throw e;
			}
			catch (Exception e) {
				throw new TypeConversionException(type, to, value, e);
			}
		});
	}

	public @NonNull Integer @NonNull [] arcs() {
		return arcs.clone();
	}

	@Override
	public synchronized @NonNull Type<Oid> type() {
		@Nullable Type<Oid> type = this.type;
		return type != null ? type : genericType;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, @NonNull FormattedTextWriter out, @NonNull Level level) {
		@Nullable String declaration = this.declaration;
		if (declaration != null)
			out.printfln("$[#1] ($[#2])", this, declaration);
		else
			out.printfln("$[#1]", this);
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof Oid other && Arrays.equals(arcs, other.arcs);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(arcs);
	}

	/**
	 * The dotted form, e.g. 1.2.840.113549.1.5.13.
	 */
	@Override
	public @NonNull String toString() {
		StringJoiner sj = new StringJoiner(".");
		for (Integer arc : arcs)
			sj.add(arc.toString());
		return sj.toString();
	}
}
