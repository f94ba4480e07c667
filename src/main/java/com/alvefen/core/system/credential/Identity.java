/*
 * Contract for a named identity that a credential can expose through Credential.identities. It
 * supplies its own type through a default method and prints as its toString line whatever level is
 * asked for.
 */
package com.alvefen.core.system.credential;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface Identity extends Typed<Identity>,TextPrintable {
	public @NonNull MultiPartName identityName();
	
	public final static @NonNull JavaType<Identity> type = JavaType.forClass(Identity.class);
	
	@Override
	public default @NonNull Type<? extends Identity> type() {
		return type;
	}
	
	@Override
	public default void print(@NonNull ActorContext ctx,@NonNull TextPrinter writer, @NonNull Level level) {
		writer.println(toString());
	}

}
