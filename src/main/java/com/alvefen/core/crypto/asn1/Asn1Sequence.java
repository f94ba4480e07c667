/*
 * Holds the decoded children of an ASN.1 SEQUENCE, read in order from a child reader until it is
 * exhausted, and gives indexed access with optional conversion through the type system. When built
 * with an OID, the sequence's type carries that OID as payload, so converters registered for that
 * exact pairing can match it; otherwise it uses the generic type registered for tag 0x10. It also
 * acts as a chain processor: a value is passed through each non-null element in order, each output
 * feeding the next, and chain converts the final result to the requested type. Debug output names
 * the OID when it converts to a string, then prints each element indented.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.ChainProcessor;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.type.TypeWithPayload;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.DebugString;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Asn1Sequence
		extends Asn1Object
		implements ChainProcessor {
	/**
	 * 0x10 is the ASN.1 universal tag for SEQUENCE, and listing ChainProcessor.type makes a
	 * sequence usable where a chain processor is expected.
	 */
	@ClassType
	static public final @NonNull Asn1Type<@NonNull Asn1Sequence> genericType
			= Asn1Type.builder(Asn1Sequence.class,0x10,ChainProcessor.type)
			.register();

	/**
	 * Either genericType or a payload type built from oid; this is what type() returns.
	 */
	public final @NonNull Type<@NonNull Asn1Sequence> type;
	
	private final @NonNull Asn1ITag tag;
	private final @Nullable Oid oid;
	
	/**
	 * Children in reading order, so getValue indexes match the position of each element in the
	 * encoding.
	 */
	private final List<@NonNull Object> contents;

	/**
	 * Building without a context or OID always fails with an IOException.
	 */
	Asn1Sequence(@NonNull Asn1ITag tag,@NonNull Asn1Reader reader)
			throws IOException {
		throw new IOException("NotSupported");
	}
	
	Asn1Sequence(@NonNull ActorContext ctx,@NonNull Asn1ITag tag,@NonNull Asn1Reader childReader,
			@Nullable Oid oid)
			throws IOException {
		this.tag = tag;
		this.oid = oid;
		// With an OID, for example the AES-256-CBC OID used in DerCipherFactory, the type becomes
		// a TypeWithPayload over genericType.
		if (oid == null)
			this.type = genericType;
		else
			this.type = type(oid);
		contents = new ArrayList<>();
		Object obj;
		// tryReadObject returns null once the child reader has nothing left, so an empty sequence
		// leaves contents empty and size() zero.
		while ((obj = childReader.tryReadObject(ctx)) != null) {
			contents.add(obj);
		}
	}
	
	public int size() {
		return contents.size();
	}
	
	public @NonNull Object getValue(int idx) {
		return contents.get(idx);
	}
	
	/**
	 * An index outside the list throws from List.get before any conversion happens.
	 */
	public @NonNull <@NonNull O> O getValue(@NonNull ActorContext ctx,int idx,@NonNull Type<? extends O> type) {
		return type.convert(ctx, contents.get(idx));
	}
	
	/**
	 * An index past the end gives null instead of throwing, but a negative index still reaches get
	 * and throws.
	 */
	public @Nullable Object getOptionalValue(int idx) {
		if (idx < contents.size())
			return contents.get(idx);
		return null;
	}
	
	/**
	 * Same bounds rule as getOptionalValue(int): converts when the index exists and returns null
	 * when it is past the end.
	 */
	public @NonNull <@NonNull O> O getOptionalValue(@NonNull ActorContext ctx,int idx,@NonNull Type<? extends O> type) {
		if (idx < contents.size())
			return type.convert(ctx, contents.get(idx));
		return null;
	}
	
	/**
	 * Example: with two elements, idx 2 returns defaultValue without calling convert.
	 */
	public @NonNull <@NonNull O> O getValue(@NonNull ActorContext ctx,int idx,@NonNull Type<? extends O> type,@NonNull O defaultValue) {
		if (idx < contents.size())
			return type.convert(ctx, contents.get(idx));
		return defaultValue;
	}



	@Override
	public @NonNull String toString() {
		return new StringHelper("Sequence")
				.append("tag", tag)
				.append("oid",oid)
				.toString();
	}
	
	/**
	 * The boolean argument ties the oid entry to oid being non-null, so the supplier is not relied
	 * on when there is no OID.
	 */
	@Override
	public @NonNull DebugString toDebugString(@NonNull ActorContext ctx) {
		return new StringHelper("Sequence")
				.append("tag", tag)
				.append("oid",()->oid.toDebugString(ctx),oid!=null)
				.toDebugString();
	}

	static public TypeWithPayload<Asn1Sequence> type(@NonNull Oid oid) {
		return new TypeWithPayload<>(genericType,oid);
	}
	
	@Override
	public @NonNull Type<Asn1Sequence> type() {
		return type;
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.FormattedTextWriter out, @NonNull Level level) {
		// desc stays null when there is no OID or its type has no string conversion; tryConvert
		// lets that case fall back to the plain blue line.
		String desc = null;
		if (oid != null)
			desc = Types.string.tryConvert(ctx,oid.type(),oid);
		if (desc != null)
			out.printfln("$[#1 (fg=yellow)] $[#2 (sf='(%s)')(fg=white)]",desc,this.toDebugString(ctx));
		else
			out.printfln("$[#1 (fg=blue)]",this.toDebugString(ctx));
		
		try (FormattedText.FormattedTextWriter cout = out.start(IndentedText.format)) {
			for (Object obj:contents) {
				Debuggable.debug(ctx, cout, level, obj);
			}
		}
	}

	/**
	 * asNonNull throws when processing yields null, so a null result never reaches convert.
	 */
	public <T> @NonNull T chain(@NonNull ActorContext ctx, @Nullable Object value,
			@NonNull Type<T> type)
			throws Exception {
		@NonNull Object finalValue = CommonUtil.asNonNull("SeqValue",tryProcess(ctx, value));
		return type.convert(ctx, finalValue);
	}

	@Override
	public @Nullable Object tryProcess(@NonNull ActorContext ctx, @Nullable Object toProcess) throws Exception {
		// Feed the value through each element of the sequence in order
		for (Object c:contents) {
			// Null elements are skipped; with no elements the input comes back unchanged.
			if (c != null)
				toProcess = ChainProcessor.tryProcess(ctx, toProcess, c);
		}
		return toProcess;
	}

}
