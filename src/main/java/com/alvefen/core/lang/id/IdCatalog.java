/*
 * Single catalog under the name sacore/id that lists the built-in id types; reading each static
 * type field initializes its class, which constructs and registers its IdType.
 */
package com.alvefen.core.lang.id;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class IdCatalog extends TypeCatalog {
	public static final @NonNull IdCatalog catalog = new IdCatalog();
	
	private IdCatalog() {
		super(new MultiPartName("sacore","id"));
		registerTypes(
				SaSystemKey.type,
				SaInternalKey.type,
				SystemEntityKey.type,
				SystemMessageKey.type,
				UserSystemKey.type,
				UserKey.type,
				Sha256Key.type,
				UniqueId.type
				);
	}

}
