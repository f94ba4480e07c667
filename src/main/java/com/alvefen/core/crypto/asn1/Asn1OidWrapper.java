/*
 * Decodes an ASN.1 OBJECT IDENTIFIER (tag 6) from a length-prefixed content block into an Oid of
 * arcs, and prints it with a registered name when one exists. All parsing happens in the
 * constructor: the first base-128 number splits into two arcs, then every following number becomes
 * one arc.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.bytereader.ByteArrayReader;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Level;

import java.io.IOException;
import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Asn1OidWrapper extends Asn1Object {
	@ClassType
	public static final @NonNull Asn1Type<Asn1OidWrapper> type = Asn1Type.builder(Asn1OidWrapper.class,6).register();

	private final @NonNull Oid oid;

	Asn1OidWrapper(@NonNull Asn1ITag tag,@NonNull Asn1Reader r) throws IOException {
		ArrayList<Integer> values = new ArrayList<>();
		try (ByteArrayReader child = r.readSizedByteArray().openReader()) {
			// The first base-128 value packs the first two arcs as (first * 40 + second)
			int current = child.read();
			// A negative read means the block is empty, which yields an Oid with no arcs.
			if (current >= 0) {
				int firstValue = current & 0x7f;
				while ((current & 0x80) == 0x80) {
					current = child.readFully();
					firstValue = (firstValue << 7) | (current & 0x7f);
				}
				// Values 0–79 give first arc value/40, larger ones all fall under arc 2; e.g. 42
				// gives 1.2 and 100 gives 2.20.
				int firstArc = Math.min(firstValue / 40, 2);
				values.add(firstArc);
				values.add(firstValue - firstArc * 40);
			}
			// Remaining arcs are base-128 with the high bit marking continuation
			while (child.bytesRemaining() > 0) {
				int nextValue = 0;
				do {
					current = child.readFully();
					// For example bytes 0x86 0x48 give (6<<7)|0x48 = 840.
					nextValue <<= 7;
					nextValue |= (current & 0x7f);
				} while ((current & 0x80) == 0x80);
				values.add(nextValue);
			}
		}
		oid = Oid.of(values.toArray(new Integer[0]));
	}

	public @NonNull Oid oid() {return oid;}

	@Override
	public @NonNull Asn1Type<Asn1OidWrapper> type() {
		return type;
	}

	@Override
	public void debug(@NonNull ActorContext ctx,FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// When a string conversion is registered for this OID, both that name and its dotted form
		// are printed.
		@Nullable String name = Types.string.tryConvert(ctx, oid);
		// A null result means no name is registered, so only the dotted form prints.
		if (name!=null)
			out.printfln("Ans1OidWrapper $[#1 (fg=blue)] ($[#2 (fg=white)])",name,oid.toString());
		else
			out.printfln("Ans1OidWrapper $[#1 (fg=blue)]", oid);
	}
}
