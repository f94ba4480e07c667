/*
 * Builds a credential for the operating-system user the process runs as. It runs /usr/bin/id and
 * parses the uid, gid and groups fields into sets of ids and names; when that program is absent or
 * not executable, it uses only the user name from JavaPropertyKey.userName. calculate fills the
 * sets through addUser and addGroup, keeping the first primary user and group it sees. The nested
 * Unix roles answer hasRole by testing membership in those sets. OsIdentity, the single identity
 * exposed, reads the enclosing credential's fields whenever it prints, and its get method
 * calculates and registers a credential in an ActorContext when none is found there.
 */
package com.alvefen.core.credentials;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.property.JavaPropertyKey;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class OsCredential
implements Credential {

    /**
     * Type token returned by type() and passed to ActorContext.hasRole by the Unix roles.
     */
    public static @NonNull JavaType<OsCredential> type = JavaType.forClass(OsCredential.class);
    
    /**
     * Holds exactly one OsIdentity. Being an inner instance, it sees later changes to this
     * credential, so it can be created before calculate fills the sets.
     */
    private final @NonNull List<OsIdentity> identities = Collections.singletonList(new OsIdentity());
    
    /**
     * Set by the first addUser call with primary true and never replaced afterwards; stays null if
     * no uid was recorded.
     */
    private @MonotonicNonNull OsUserIdentity primaryIdentity;
    private @MonotonicNonNull OsGroupIdentity primaryGroup;
    /**
     * Every uid and name added, primary or not, is recorded here for the Unix roles to test;
     * duplicates collapse.
     */
    private final @NonNull Set<@NonNull Long> userIds
        = new HashSet<>();
    private final @NonNull Set<@NonNull String> userNames
        = new HashSet<>();
    private final @NonNull Set<@NonNull Long> groupIds
        = new HashSet<>();
    private final @NonNull Set<@NonNull String> groupNames
        = new HashSet<>();
    
    /**
     * Instances come only from calculate, which fills the sets.
     */
    private OsCredential() { }
    
    /**
     * Returns the only element of identities, so the result is never null.
     */
    public @NonNull OsIdentity osIdentity() {
        return identities.get(0);
    }
    
    public @Nullable OsUserIdentity primaryUserIdentity() {
        return primaryIdentity;
    }
    
    public @Nullable OsGroupIdentity primaryGroupIdentity() {
        return primaryGroup;
    }

    @Override
    public @NonNull MultiPartName credentialName() {
        return new MultiPartName("sacore", "credentials", "os");
    }

    @Override
    public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer,
            @NonNull Level level) {
        writer.println(toString());
        // Details are printed only when the requested level is at least DETAIL; otherwise just the
        // one-line summary from toString.
        if (Level.DETAIL.lessThanOrEqualTo(level)) {
            writer.startFormat(Indent.format);
            writer.println("Identities:");
            for (Identity id : identities) {
                writer.printKeyValueLine(id.identityName(), id.toString());
            }
            writer.printKeyValueLine("uids", sortedString(userIds));
            writer.printKeyValueLine("userNames", sortedString(userNames));
            writer.printKeyValueLine("gids", sortedString(groupIds));
            writer.printKeyValueLine("groupNames", sortedString(groupNames));
            writer.endFormat();
        }
    }
    
    /**
     * Sorts a copy of the values and joins them with commas. For example, the uid set {10, 2}
     * gives "2,10" because Longs sort numerically, while names sort lexically. Arrays.sort needs
     * mutually comparable elements, which holds because each set has one element type.
     */
    private static final @NonNull String sortedString(@NonNull Collection<?> values) {
        Object[] data = values.toArray();
        Arrays.sort(data);
        return Arrays.stream(data).map(Object::toString).collect(Collectors.joining(","));
    }

    /**
     * When primary is true, builds an OsUserIdentity but keeps it only if no primary user was set
     * before, so the first primary call wins. The id and name always go into the sets.
     */
    private void addUser(long userId, @NonNull String userName, boolean primary) {
        if (primary) {
            OsUserIdentity id = new OsUserIdentity(userId, userName);
            if (primaryIdentity == null) 
                primaryIdentity = id;
        }
        userIds.add(userId);
        userNames.add(userName);
    }
    
    /**
     * Works like addUser for groups. The gid field arrives as primary and sets primaryGroup once,
     * while entries from groups only reach the sets. A primary group that is also listed under
     * groups is therefore stored once.
     */
    private void addGroup(long groupId, @NonNull String groupName, boolean primary) {
        if (primary) {
            OsGroupIdentity id = new OsGroupIdentity(groupId, groupName);
            if (primaryGroup == null)
                primaryGroup= id;
        }
        groupIds.add(groupId);
        groupNames.add(groupName);
    }
    
    public class OsUserIdentity
    implements Identity {

        private final long userId;
        private final @NonNull String userName;
        private final @NonNull MultiPartName identityName;

        private OsUserIdentity(long userId, @NonNull String userName) {
            this.userId = userId;
            this.userName = userName;
            
            // The name ends with the user name; for example, user 0 named root gives the parts
            // sacore, os, identity, user, root.
            this.identityName = new MultiPartName("sacore", "os", "identity", "user", userName);
        }
        
        public @NonNull String userName() {
            return this.userName;
        }
        
        public long userId() {
            return this.userId;
        }
        
        @Override
        @SideEffectFree
        public @NonNull String toString() {
            return "OsUser[" + userId + ":" + userName + "]";
        }

        @Override
        public @NonNull MultiPartName identityName() {
            return identityName;
        }
    }
    
    public class OsGroupIdentity 
    implements Identity {
        public static final @NonNull JavaType<OsGroupIdentity> type = JavaType.forClass(OsGroupIdentity.class);
        
        private final long groupId;
        private final @NonNull String groupName;
        private final @NonNull MultiPartName identityName;
        private OsGroupIdentity(long groupId, @NonNull String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
            this.identityName = new MultiPartName("sacore", "os", "identity", "group", groupName);
        }

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            return "osGroup[" + groupId + ":" + groupName + "]";
        }

        @Override
        public @NonNull MultiPartName identityName() {
            return identityName;
        }
    }
    
    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Shows only the primary user, e.g. OsCredential[OsUser[0:root]], or empty brackets if
        // none was recorded.
        if (primaryIdentity != null)
            return this.getClass().getSimpleName() + "[" + primaryIdentity + "]";
        else
            return this.getClass().getSimpleName() + "[]";
    }

    @Override
    public boolean hasRole(@NonNull ActorContext ctx, @NonNull Role role) {
        // Only the four Unix roles nested here can match; any other Role yields false from this
        // credential.
        if (role instanceof UnixRole<?> unixRole) {
            return unixRole.hasRole(this);
        } else {
            return false;
        }
    }

    @Override
    public @NonNull Collection<? extends Identity> identities() {
        return identities;
    }
    
    /**
     * Base for roles matched against the sets of an OsCredential. The id is both the value tested
     * and the last part of the role name.
     */
    private static abstract class UnixRole<T>
    implements Role {
        
        private final @NonNull MultiPartName roleName;
        protected final @NonNull T id;
        
        protected UnixRole(@NonNull String namePrefix, @NonNull T id) {
            this.id = id;
            this.roleName = new MultiPartName("sacore", "credentials", "os",
                    "role", namePrefix, id.toString());
        }
        
        @SideEffectFree
        @Override
        public @NonNull String toString() {
            return getClass().getSimpleName() + "[" + id + "]";
        }
        
        @EnsuresNonNullIf(expression = "#1", result = true)
        @Pure
        @Override
        public @NonNull boolean equals(@Nullable Object obj) {
            // Needs the exact same class and an equal id, so a uid role and a gid role with the
            // same number stay distinct, as do a user-name and a group-name role with the same
            // text. hashCode mixes in the class for the same reason.
            return obj != null 
                    && getClass() == obj.getClass()
                    && id.equals(((UnixRole<?>)obj).id);
        }
        
        @Pure
        @Override
        public int hashCode() {
            return getClass().hashCode() * 13 + id.hashCode();
        }
        
        @Override
        public @NonNull MultiPartName roleName() {
            return roleName;
        }
        
        /**
         * Tests whether id is in one of the credential's sets; called from OsCredential.hasRole.
         */
        abstract boolean hasRole(@NonNull OsCredential credential);
        
        @Override
        public final @NonNull boolean hasRole(@NonNull ActorContext ctx) {
            // Asks the context rather than a single credential, naming OsCredential's type for the
            // lookup.
            return ctx.hasRole(OsCredential.type, this);
        }
        
        @Override
        public abstract @NonNull JavaType<? extends UnixRole<?>> type();
    }

    public static class UnixUserNameRole
    extends UnixRole<String> {

        public static final @NonNull JavaType<UnixUserNameRole> type = JavaType.forClass(UnixUserNameRole.class);
        
        public UnixUserNameRole(@NonNull String name) {
            super("user", name);
        }

        @Override
        public @NonNull JavaType<UnixUserNameRole> type() {
            return type;
        }

        @Override
        @NonNull boolean hasRole(@NonNull OsCredential credential) {
            // Exact, case-sensitive match against every recorded user name, not just the primary
            // one.
            return credential.userNames.contains(id);
        }
    }
    
    public static class UnixUserIdRole
    extends UnixRole<Long> {
        
        public static final @NonNull JavaType<UnixUserIdRole> type = JavaType.forClass(UnixUserIdRole.class);

        public UnixUserIdRole(@NonNull Long id) {
            // The boxed Long is compared with Long.equals against the parsed ids in the set.
            super("uid", id);
        }

        @Override
        public @NonNull JavaType<UnixUserIdRole> type() {
            return type;
        }

        @Override
        @NonNull boolean hasRole(@NonNull OsCredential credential) {
            return credential.userIds.contains(id);
        }
        
    }

    public static class UnixGroupNameRole
    extends UnixRole<String> {

        public static final @NonNull JavaType<UnixGroupNameRole> type = JavaType.forClass(UnixGroupNameRole.class);
        
        public UnixGroupNameRole(@NonNull String name) {
            super("group", name);
        }

        @Override
        public @NonNull JavaType<UnixGroupNameRole> type() {
            return type;
        }

        @Override
        @NonNull boolean hasRole(@NonNull OsCredential credential) {
            // Matches the primary group and every supplementary group, since calculate records
            // both.
            return credential.groupNames.contains(id);
        }
    }
    
    public static class UnixGroupIdRole
    extends UnixRole<Long> {
        
        public static final @NonNull JavaType<UnixGroupIdRole> type = JavaType.forClass(UnixGroupIdRole.class);

        public UnixGroupIdRole(@NonNull Long id) {
            super("gid", id);
       }

        @Override
        public @NonNull JavaType<UnixGroupIdRole> type() {
            return type;
        }

        @Override
        @NonNull boolean hasRole(@NonNull OsCredential credential) {
            return credential.groupIds.contains(id);
        }
    }

    @Override
    public @NonNull JavaType<? extends OsCredential> type() {
        return OsCredential.type;
    }
    
    /**
     * Does not throw. Any failure while starting id, reading its output or parsing is printed, and
     * the credential built so far is returned, possibly with only some groups or with nothing set.
     */
    public static @NonNull OsCredential calculate() {
        OsCredential credentials = new OsCredential();
        
        try {
            var executable = new File("/usr/bin/id");
            if (!executable.exists() || !executable.canExecute()) {
                // Without a usable id program, a non-blank user name is recorded with uid 0 as the
                // primary user; a null or blank name leaves the credential empty.
                var userName = JavaPropertyKey.userName.tryGetRawProperty();
                if (userName != null && !userName.isBlank())
                    credentials.addUser(0, userName, true);
                return credentials;
            }
            // The environment array replaces the inherited one, so id runs with only LC_ALL=C and
            // prints its labels in the untranslated form the parser expects. The null directory
            // means the current working directory.
            var process = Runtime.getRuntime().exec("/usr/bin/id", new String[] { "LC_ALL=C" }, null);
            var out = new ByteArrayOutputStream();
            // Standard output is read to the end before waitFor, so the child cannot block on a
            // full pipe. The error and input streams are opened here only so they are closed
            // together.
            try (var in = process.getInputStream(); var err = process.getErrorStream();
                    var stdin = process.getOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read); 
                }
            }
            // Waits for id to finish; parsing then works only from the captured output.
            process.waitFor();
            // Output has the form: uid=N(name) gid=N(name) groups=N(name),N(name)
            String[] parts = out.toString("utf-8").trim().split(" (?=\\w+=)");
            // Tokens split only at a space that starts a new label, so names may contain spaces.
            // Each token must contain '='. Otherwise indexOf returns -1, substring
            // throws, and parsing stops at the catch below.
            for (var part : parts) {
                // Takes the label before the first '=', e.g. uid from "uid=0(root)". The text
                // after that '=' is split at commas into entries.
                var prefixStr = part.substring(0, part.indexOf('='));
                
                for (String partStr : part.substring(prefixStr.length()+1).split(",")) {
                    // For example "4(adm)" gives code "4". An entry without '(' (a group with no
                    // name) is its own code.
                    int open = partStr.indexOf('(');
                    var partCode = open < 0 ? partStr : partStr.substring(0, open);
                    // Drops the '(' and the final character, so "4(adm)" gives the name "adm"; a
                    // group with no name is named by its number, as id -Gn prints it.
                    var partName = open < 0 ? partCode : partStr.substring(open+1, partStr.length()-1);

                    // Other labels are skipped.
                    switch(prefixStr) {
                        case "uid":
                            // Long.parseLong throws on a non-numeric code. This ends parsing at
                            // the catch, and fields already added are kept.
                            credentials.addUser(Long.parseLong(partCode), partName, true);
                            break;
                        case "gid":
                            credentials.addGroup(Long.parseLong(partCode), partName, true);
                            break;
                        case "groups":
                            credentials.addGroup(Long.parseLong(partCode), partName, false);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
        
        return credentials;
    }
    
    /**
     * The single identity of the credential. It reads the enclosing credential's primary
     * identities and sets each time it prints.
     */
    public class OsIdentity
    implements Identity, TextPrintable {
        
        public static final @NonNull JavaType<OsIdentity> type = JavaType.forClass(OsIdentity.class);
        
        private OsIdentity() { }

        @Override
        public @NonNull MultiPartName identityName() {
            return new MultiPartName("sacore", "credentials", "os", "identity");
        }

        @SideEffectFree
        @Override
        public @NonNull String toString() {
            return TextPrinter.forClass(this.getClass())
                    .printValueLine(OsCredential.this.primaryIdentity)
                    .printValueLine(OsCredential.this.primaryGroup)
                    .done()
                    .toString();
        }

        @Override
        public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer,
                @NonNull Level level) {
            writer.println(this.toString());
            if (Level.DETAIL.lessThanOrEqualTo(level)) {
                // The two-space indent is part of the key itself rather than set through a format,
                // unlike the credential's own print.
                writer.printKeyValueLine("  uids", sortedString(userIds));
                writer.printKeyValueLine("  userNames", sortedString(userNames));
                writer.printKeyValueLine("  gids", sortedString(groupIds));
                writer.printKeyValueLine("  groupNames", sortedString(groupNames));
            }
        }
        
        public @Nullable OsUserIdentity primaryUserIdentity() {
            return primaryIdentity;
        }
        
        public @Nullable OsGroupIdentity primaryGroupIdentity() {
            return primaryGroup;
        }
        
        public static @NonNull OsIdentity get(@NonNull ActorContext ctx) {
            // Reuses an OsIdentity the context already holds. Otherwise it runs calculate, which
            // starts the id process, and adds the new credential to the context before returning
            // its identity.
            var existing = ctx.tryGetIdentity(OsCredential.class, OsIdentity.class);
            if (existing != null)
                return existing;
            var osCred = OsCredential.calculate();
            ctx.addCredential(osCred);
            return osCred.osIdentity();
        }
    }
}
