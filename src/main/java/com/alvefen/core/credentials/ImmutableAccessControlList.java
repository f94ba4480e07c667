/*
 * Read-only access control list that maps each access type to the roles allowed it; equality,
 * hashing and text all come from that map.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class ImmutableAccessControlList implements AccessControl {
	private final @NonNull Map<AccessType,List<Role>> accessRoleList;
	
	/**
	 * Stores the map reference as given; MutableAccessControlList.toImmutableAccessControlList
	 * passes an unmodifiable map of unmodifiable lists.
	 */
	public ImmutableAccessControlList(@NonNull Map<AccessType, @NonNull List<Role>> accessRoleList) {
		this.accessRoleList = accessRoleList;
	}
	
	@Override
	public int hashCode() {
		return accessRoleList.hashCode();
	}

	/**
	 * List equality depends on order, so read=[a,b] and read=[b,a] are unequal.
	 */
	@Override
	public boolean equals(@Nullable Object obj) {
		if (obj instanceof ImmutableAccessControlList)
			return accessRoleList.equals(((ImmutableAccessControlList)obj).accessRoleList);
		return false;
	}

	@Override
	public String toString() {
		// For read=[r1,r2] and update=[r3] this gives ACL[read=r1,r2;update=r3], with entries in
		// map iteration order.
		StringJoiner j = new StringJoiner(";","ACL[","]");
		for (Map.Entry<AccessType,List<Role>> entry:accessRoleList.entrySet()) {
			StringJoiner atJ = new StringJoiner(",", entry.getKey().toString() + "=","");
			for (Role role:entry.getValue()) {
				atJ.add(role.toString());
			}
			j.add(atJ.toString());
		}
		return j.toString();
	}

	@Override
	public boolean hasAccess(@NonNull ActorContext ctx, @NonNull AccessType access) {
		// An access type with no entry, or an empty role list, is denied; otherwise the first role
		// that holds in ctx grants access.
		List<Role> roles = accessRoleList.get(access);
		if (roles == null)
			return false;
		for (Role role:roles)
			if (role.hasRole(ctx))
				return true;
		return false;
	}

}
