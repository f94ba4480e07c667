/*
 * Access control list built in steps. Chained addAccess calls grant roles per access type,
 * hasAccess checks them, and toImmutableAccessControlList takes a read-only snapshot as an
 * ImmutableAccessControlList.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.system.ActorContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MutableAccessControlList implements AccessControl {

	/**
	 * Role collections are LinkedHashSets: they keep first-insertion order and drop roles equal to
	 * one already present.
	 */
	private final @NonNull Map<AccessType,Collection<Role>> accessRoleList = new HashMap<>();
	
	@Override
	public boolean hasAccess(@NonNull ActorContext ctx, @NonNull AccessType access) {
		Collection<Role> roles = accessRoleList.get(access);
		if (roles == null)
			return false;
		for (Role role:roles)
			if (role.hasRole(ctx))
				return true;
		return false;
	}
	
	/**
	 * For example, addAccess(read, r1) followed by addAccess(read, r1, r2) leaves read=[r1,r2].
	 */
	public @NonNull MutableAccessControlList addAccess(@NonNull AccessType accessType,@NonNull Role role) {
		Collection<Role> accessRoles = accessRoleList.get(accessType);
		if (accessRoles == null) {
			accessRoles = new LinkedHashSet<>();
			accessRoleList.put(accessType, accessRoles);
		}
		accessRoles.add(role);
		return this;
	}
	/**
	 * Called with no roles, this still creates an empty entry for the access type; size counts
	 * that entry, but it grants nothing.
	 */
	public @NonNull MutableAccessControlList addAccess(@NonNull AccessType accessType,@NonNull Role... roles) {
		Collection<Role> accessRoles = accessRoleList.get(accessType);
		if (accessRoles == null) {
			accessRoles = new LinkedHashSet<>();
			accessRoleList.put(accessType, accessRoles);
		}
		for (Role role:roles)
			accessRoles.add(role);
		return this;
	}

	
	public final @NonNull ImmutableAccessControlList toImmutableAccessControlList() {
		// Copies each role set into an unmodifiable list in set order, and wraps the map
		// unmodifiable, so later additions here leave the snapshot unchanged.
		Map<AccessType,List<Role>> accessRoleList = new HashMap<>(this.accessRoleList.size());
		for (Map.Entry<AccessType,Collection<Role>> entry:this.accessRoleList.entrySet()) {
			List<Role> roles = Collections.unmodifiableList(new ArrayList<>(entry.getValue()));
			accessRoleList.put(entry.getKey(), roles);
		}
		return new ImmutableAccessControlList(Collections.unmodifiableMap(accessRoleList));
	}
	
	/**
	 * Counts access types that have an entry, not roles.
	 */
	public int size() {
		return accessRoleList.size();
	}

	@Override
	public String toString() {
		// Access types appear in HashMap iteration order, which is not fixed; roles keep their
		// insertion order.
		StringJoiner j = new StringJoiner(";","ACL[","]");
		for (Map.Entry<AccessType,Collection<Role>> entry:accessRoleList.entrySet()) {
			StringJoiner atJ = new StringJoiner(",", entry.getKey().toString() + "=","");
			for (Role role:entry.getValue()) {
				atJ.add(role.toString());
			}
			j.add(atJ.toString());
		}
		return j.toString();
	}
}
