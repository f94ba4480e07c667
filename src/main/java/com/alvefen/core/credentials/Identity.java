package com.alvefen.core.credentials;

import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Types;

/**
 * An identifier of something that can interact and participate with the
 * {@link Credential} system.
 */
public interface Identity {
	/**
	 * The registered type converts any identity to a string through its toString.
	 */
	SimpleJavaType<Identity> type = SimpleJavaType.builder(Identity.class).convertsTo((c,k,v)-> v.toString(), Types.string).register();
}
