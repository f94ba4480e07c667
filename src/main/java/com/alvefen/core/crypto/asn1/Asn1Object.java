/*
 * Common base for decoded ASN.1 elements, each typed by its own registered type; for debugging it
 * prints the element's toString in blue on one line, unless a subclass overrides debug as the OID
 * wrapper does.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class Asn1Object implements Typed<Type<? extends Asn1Object>>, Debuggable {
	@ClassType
	public static final @NonNull SimpleJavaType<Asn1Object> type = SimpleJavaType.builder(Asn1Object.class).register();

	@Override
	public void debug(@NonNull ActorContext ctx,FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		out.printfln("$[#1 (fg=blue)]",this);
	}

}
