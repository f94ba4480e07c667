/*
 * Builds a credential from the operating-system account running this process: the constructor runs
 * /usr/bin/id, parses its uid, gid and groups entries, and stores each numeric id and each name as
 * a role in one set. hasRole answers from that set alone. identities exposes one OsUserIdentity,
 * built from the first uid entry, and it shares the same role set. Each role class compares by its
 * concrete class and its id, so a user id and a group id with the same number stay distinct.
 */
package com.alvefen.core.credentials;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.MultiPartNamed;
import com.alvefen.core.serialization.ObjectReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class OsUserCredentials implements Credential {

	/**
	 * Identity for the account reported by id; roles is the credential's own set, not a copy, so
	 * roles added after construction show here too, and toString gives e.g. OsUser[1000:dev].
	 */
	public static class OsUserIdentity implements Identity {
		private final long userId;
		private final @NonNull String userName;
		private final @NonNull Set<Role> roles;
		public OsUserIdentity(long userId,String userName,@NonNull Set<Role> roles) {
			this.userId = userId;
			this.userName = userName;
			this.roles = roles;
		}

		@Override
		public @NonNull String toString() {
			return "OsUser["+userId+":"+userName+"]";
		}

	}

	/**
	 * Converting from an ObjectReader ignores all three arguments and builds a fresh instance, so
	 * each conversion runs /usr/bin/id again.
	 */
	@ClassType
	public static final @NonNull SimpleJavaType<OsUserCredentials> type
		= SimpleJavaType.builder(OsUserCredentials.class, Credential.type)
			.declaration(OsUserCredentials.class,"type")
			.convertsFrom((c,k,v)->new OsUserCredentials(),ObjectReader.type)
			.register();

	/**
	 * Field initializers run before this body, so the roles set already exists when
	 * executeIdCommand fills it.
	 */
	public OsUserCredentials() {
		executeIdCommand();
	}

	private final @NonNull Set<Role> roles = new HashSet<>();
	private @Nullable OsUserIdentity primaryIdentity;

	/**
	 * Runs /usr/bin/id and collects the uid, gid and groups entries (code(name)) as roles.
	 */
	private void executeIdCommand() {
		try {
			File file = new File("/usr/bin/id");
			if (!file.exists() || !file.canExecute()) {
				return;
			}
			// Passing an environment array gives the child only LC_ALL=C, keeping id's output in
			// the untranslated form the parser below expects; stdout is read to its end before
			// waitFor.
			Process process = Runtime.getRuntime().exec("/usr/bin/id",new String[] {"LC_ALL=C"},null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream();
					InputStream err = process.getErrorStream();
					OutputStream stdin = process.getOutputStream()) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read=in.read(buffer))>=0) {
					out.write(buffer,0,read);
				}
			}
			process.waitFor();
			// Splits at each space followed by a word and '=', so uid=1000(dev) gid=100(users)
			// groups=100(users),10(wheel) gives three parts; the text after each '=' is then split
			// on commas into code(name) entries.
			for (String part : out.toString("utf-8").trim().split(" (?=\\w+=)")) {
				String prefixStr = part.substring(0,part.indexOf('='));
				for (String partStr :part.substring(prefixStr.length()+1).split(",")) {
					int open = partStr.indexOf('(');
					String partCode = open<0 ? partStr : partStr.substring(0,open);
					// The name runs from after '(' up to but not including the last character, the
					// closing ')'; for 10(wheel) the code is 10 and the name is wheel, and an
					// entry without '(' has no name.
					String partName = open<0 ? null : partStr.substring(open+1,partStr.length()-1);
					switch (prefixStr) {
					case "uid":
						if (partName!=null) {
							addRole(new UnixUserNameRole(partName));
						}
						UnixUserIdRole userId = addRole(new UnixUserIdRole(Long.parseLong(partCode)));
						// Only the first uid entry becomes the primary identity, named by its
						// account name or, if it has none, by its numeric code.
						if (primaryIdentity==null) {
							primaryIdentity=new OsUserIdentity(userId.id,partName!=null ? partName : partCode,roles);
						}
						break;
					case "gid":
						if (partName!=null) {
							addRole(new UnixGroupNameRole(partName));
						}
						addRole(new UnixGroupIdRole(Long.parseLong(partCode)));
						break;
					case "groups":
						if (partName!=null) {
							addRole(new UnixGroupNameRole(partName));
						}
						addRole(new UnixGroupIdRole(Long.parseLong(partCode)));
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
		// The context is not consulted; only the parsed set decides.
		return roles.contains(role);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+roles;
	}

	@Override
	public SimpleJavaType<OsUserCredentials> type() {
		return type;
	}

	/**
	 * Returns its argument so the caller can read the typed id of the role it just added.
	 */
	private <T extends UnixRole<?>> T addRole(@NonNull T role) {
		roles.add(role);
		return role;
	}

	@Override
	public @NonNull Collection<Identity> identities() {
		if (primaryIdentity!=null) {
			return Collections.singletonList(primaryIdentity);
		}
		return Collections.emptyList();
	}

	/**
	 * Equality needs the same concrete class and an equal id, so UnixUserIdRole(100) and
	 * UnixGroupIdRole(100) differ even though they share a hash code.
	 */
	private static class UnixRole<T> implements Role,MultiPartNamed {
		final @NonNull T id;

		public UnixRole(@NonNull T id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName()+"["+id+"]";
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			return obj!=null
					&& getClass()==obj.getClass()
					&& id.equals(((UnixRole<?>)obj).id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public @NonNull MultiPartName multiPartName() {
			// Name parts are the class simple name and the id text, e.g. UnixGroupIdRole and 10.
			return new MultiPartName(getClass().getSimpleName(),id.toString());
		}

		@Override
		public boolean hasRole(@NonNull ActorContext ctx) {
			// The check is handed to the context, passing this credential type and the role
			// itself.
			return ctx.hasRole(OsUserCredentials.type,this);
		}
	}

	public static class UnixUserNameRole extends UnixRole<String> {
		public UnixUserNameRole(@NonNull String name) {
			super(name);
		}
	}

	public static class UnixUserIdRole extends UnixRole<Long> {
		public UnixUserIdRole(Long id) {
			super(id);
		}
	}


	public static class UnixGroupNameRole extends UnixRole<String> {
		public UnixGroupNameRole(String name) {
			super(name);
		}
	}


	public static class UnixGroupIdRole extends UnixRole<Long> {
		public UnixGroupIdRole(Long id) {
			super(id);
		}
	}




}
