package com.alvefen.core.system;

import com.alvefen.core.lang.CtxUseCase;
import com.alvefen.core.lang.CtxUseCaseKey;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.OrdinalSet;
import com.alvefen.core.lang.id.UniqueId;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.print.text.BufferWriter;
import com.alvefen.core.print.text.ConsoleText;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.CredentialSet;
import com.alvefen.core.system.credential.Identity;
import com.alvefen.core.system.credential.Role;
import com.alvefen.core.system.property.PropertyKey;
import com.alvefen.core.system.property.PropertySet;
import com.alvefen.core.system.resource.ResourceKey;
import com.alvefen.core.system.resource.ResourceSet;
import com.alvefen.core.system.resource.ResourceSpi;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringUtil;
import com.alvefen.core.util.WebUtil;

import java.time.ZoneId;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Context of one actor on a system. Equality and hash use only actorName, so two contexts with the
 * same name are equal even though each has its own id.
 */
public class ActorContext
    implements AutoCloseable,PropertySource,Typed<ActorContext>,TextPrintable {

    public static final @NonNull JavaType<ActorContext> type = JavaType.forClass(ActorContext.class);

    protected final @NonNull SaSystem system;
    protected final @NonNull MultiPartName actorName;
    protected final PropertySet.@NonNull PropertySetSpi propertiesSpi;
    protected final ResourceSet.@NonNull ResourceSetSpi resourcesSpi;
    protected final @NonNull CredentialSet credentials;
    protected @NonNull Locale locale = Locale.getDefault();
    protected @NonNull ZoneId zoneId = WebUtil.utcId;
    protected final @NonNull LinkedList<ContextTransactionListener> transactionListeners = new LinkedList<>();
    protected final @NonNull OrdinalSet<CtxUseCase> useCases;
    protected final @NonNull UniqueId id = new UniqueId();
    /**
     * Read only by the two-argument constructor, so a new value from initUseCases affects only
     * contexts created after it.
     */
    private static @NonNegative int defaultUseCases=0;

    /** Create a new actorContext on the system.
     *
     * @param system the system to which this actorContext will be attached.
     * @param actorName the name of the actorContext.
     */
    protected ActorContext(@NonNull SaSystem system,@NonNull MultiPartName actorName) {
        // The use case set is named after the actor and starts from the defaultUseCases value
        // current at construction.
        this(system,actorName,new PropertySet(),new ResourceSet(),new CredentialSet(),new OrdinalSet<>(actorName.append("ctxUseCases"),defaultUseCases,5,100));
    }

    /** Create a new ActorContext.
     *
     * @param system The system to which this context belongs.
     * @param actorName The name of the actorContext.
     * @param properties A property set containing the context's property values.
     * @param resources A resource set holding the context's resources.
     * @param credentials a CredentialSet associated to this Actor.
     */
    @SuppressWarnings("initialization")
    protected ActorContext(@NonNull SaSystem system,@NonNull MultiPartName actorName,@NonNull PropertySet properties,@NonNull ResourceSet resources,@NonNull CredentialSet credentials,@NonNull OrdinalSet<CtxUseCase> useCases) {
        this.system = system;
        this.actorName=actorName;
        this.useCases=useCases;
        // Both spi() calls receive this context before credentials is assigned, so anything they
        // do with it during the call sees credentials unset.
        ActorContext self = this; // Set self here while still uninitialized
        this.propertiesSpi = properties.spi(self);
        this.resourcesSpi = resources.spi(self);
        this.credentials = credentials;
    }

    @Pure
    @Override
    public int hashCode() {
        return actorName.hashCode();
    }

    /**
     * Compares actorName only, matching hashCode.
     */
    @EnsuresNonNullIf(result=true,expression="#1")
    @Pure
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof @NonNull ActorContext comp)
            return actorName.equals(comp.actorName);

        return false;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // The "uc" line is printed only when at least one use case is present.
        return TextPrinter.forClass(getClass()).
                printValueLine(id).
                printValueLine(actorName).
                printKeyValueLine("uc",StringUtil.toCsv(useCases.toList()),!useCases.isEmpty()).
                done().toString();
    }

    public @NonNull UniqueId id() {
        return id;
    }

    @SuppressWarnings("serial")
    @Override
    public @NonNull Type<? extends ActorContext> type() {
        return type;
    }

    @Override
    public void print(@NonNull ActorContext c, @NonNull TextPrinter out, @NonNull Level level) {
        out.print(toString());
        // Properties, credentials and resources are printed only at DETAIL or finer.
        if (Level.DETAIL.lessThanOrEqualTo(level)) {
            out.println();
            out.startFormat(Indent.format);
            out.println(level,propertiesSpi.propertySet());
            out.println(level,credentials);
            out.println(level,resourcesSpi.resourceSet());
            out.endFormat();
        }
    }

    /**
     * Unknown keys return null. valueType is not consulted, so the caller must handle the raw
     * type.
     */
    @Override
    public @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx, @NonNull String key,
            @NonNull Type<?> valueType) {
        switch (key) {
            case "system": return system;
            case "identity": return identities();
            case "prop": return propertiesSpi.propertySet();
            case "resource": return resourcesSpi.resourceSet();
            case "type": return type;
            case "name": return actorName;
            default: break;
        }
        return null;
    }

    /** Get the ID of the Actor associated to the context.
     * An ActorID is a MultiPartName and is fully qualified .
     *
     * @return the ID of the associated Actor.
     */
    public @NonNull MultiPartName actorId() {
        return actorName;
    }

    /**
     * Mutators and resource access throw IllegalStateException once closed. tryGetProperty,
     * hasRole, hasUseCase and removeCredentialsWithPrefix skip that check and still run after
     * close.
     */
    public final <T> @NonNull T getResource(@NonNull ResourceKey<T> resourceKey) {
        assertNotClosed();
        return resourcesSpi.getResourceSpi(resourceKey).resource(this);
    }

    public <T> @Nullable T tryGetProperty(@NonNull PropertyKey<T> propertyKey) {
        return propertiesSpi.tryGet(propertyKey);
    }

    public <T> void setProperty(@NonNull PropertyKey<T> propertyKey,@Nullable T property) {
        assertNotClosed();
        propertiesSpi.set(propertyKey,property);
    }

    public boolean hasRole(@NonNull Type<? extends Credential> credentialType,@NonNull Role role) {
        return credentials.hasRole(this,credentialType,role);
    }

    /**
     * Try to get the identity which matches the provided parameters.
     *
     * An Identity is a credential which provides an identity as opposed to credentials
     * which convey other forms of roles.
     *
     * @param <I> The type of the identity being retrieved.
     * @param credentialType The parent credential type which provides this identity.
     * @param identityType The specific identity type which indicates the correct identity.
     * @return The requested Identity, or null if there is none.
     */
    public <I> @Nullable I tryGetIdentity(
            @NonNull Class<? extends Credential> credentialType,
            @NonNull Class<I> identityType) {
        return credentials.tryGetIdentity(credentialType, identityType);
    }

    /**
     * Get the identity which matches the provided parameters.
     *
     * An Identity is a credential which provides an identity as opposed to credentials
     * which convey other forms of roles.
     *
     * @param <I> The type of the identity being retrieved.
     * @param credentialType The parent credential type which provides this identity.
     * @param identityType The specific identity type which indicates the correct identity.
     * @return The requested Identity.
     */
    public <I> @NonNull I getIdentity(
            @NonNull Class<? extends Credential> credentialType,
            @NonNull Class<I> identityType) {
        // Unlike tryGetIdentity, a missing identity is not returned as null. It goes to
        // CommonUtil.asNonNull along with identityType.
        return CommonUtil.asNonNull("Identity",identityType,credentials.tryGetIdentity(credentialType, identityType));
    }

    public void addCredential(@NonNull Credential credential) {
        assertNotClosed();
        credentials.add(credential);
    }

    public int removeCredentialsWithPrefix(@NonNull MultiPartName prefix) {
        return credentials.removeCredentialsPrefixedBy(prefix);
    }

    public void addTransactionListener(@NonNull ContextTransactionListener listener) {
        assertNotClosed();
        transactionListeners.add(listener);
    }

    /**
     * Listeners that return true are dropped through the iterator during the loop, which avoids a
     * concurrent modification. Because of the closed check, close() must fire postClose before it
     * sets closed.
     */
    private void fireEvent(ContextTransactionListener.ContextEvent event) {
        assertNotClosed();
        if (!transactionListeners.isEmpty()) {
            for (@NonNull Iterator<ContextTransactionListener> listeners = transactionListeners.iterator();
                    listeners.hasNext();) {
                @NonNull ContextTransactionListener listener = listeners.next();
                if (listener.handleTransactionEvent(this, event)) {
                    // A listener returning true is not notified again
                    listeners.remove();
                }
            }
        }
    }

    /**
     * Every resource commits before postCommit is fired. An exception from a resource stops the
     * loop, and no listener is told.
     */
    public void commit() {
        assertNotClosed();
        for (@NonNull ResourceSpi<?> spi: resourcesSpi.resourceSpis(true))
            spi.commit(this);
        fireEvent(ContextTransactionListener.ContextEvent.postCommit);
    }

    /**
     * Same order as commit: resources roll back first, then postRollback is fired.
     */
    public void rollback() {
        assertNotClosed();
        for (@NonNull ResourceSpi<?> spi: resourcesSpi.resourceSpis(true))
            spi.rollback(this);
        fireEvent(ContextTransactionListener.ContextEvent.postRollback);
    }

    public @NonNull List<Identity> identities() {
        return credentials.getIdentities();
    }

    public @NonNull SaSystem system() {
        return system;
    }

    public @NonNull TypeSystem typeSystem() {
        return TypeSystem.defaultTypeSystem;
    }

    /**
     * The older form of SaSystem.system().newCommandLineContext().
     */
    public static @NonNull ActorContext toCommandLineContext() {
        return SaSystem.system().newCommandLineContext();
    }

    /**
     * A console writer on System.out for the older print classes. Each call has its own buffer
     * writer, so closing one does not close the shared BufferWriter.stdout.
     */
    public FormattedText.@NonNull FormattedTextWriter stdout() {
        return ConsoleText.format.newTextWriter(this, new BufferWriter.StandardStreamBufferWriter(System.out));
    }

    private com.alvefen.core.property.@MonotonicNonNull PropertySet properties;

    /**
     * Property set of the older print and reader classes, made on first use and named after the actor.
     * It holds the JVM's properties and the environment, so SystemPropertyKeys answer from it.
     */
    public synchronized com.alvefen.core.property.@NonNull PropertySet properties() {
        if (properties == null) {
            properties = new com.alvefen.core.property.PropertySet(actorName);
            properties.setProperty(this, OsJavaPropertySet.propertyKey, new OsJavaPropertySet());
            properties.setProperty(this, OsEnvironmentPropertySet.propertyKey, new OsEnvironmentPropertySet());
        }
        return properties;
    }

    protected final @NonNull ActorContextSpi spi = new ActorContextSpi() {};

    private boolean closed = false;
    private final void assertNotClosed() {
        if (closed)
            throw new IllegalStateException("Closed: "+this);
    }

    /**
     * Order matters. Resources are closed, postClose fires while the context still counts as open,
     * and listeners are cleared. Only then is closed set.
     */
    @Override
    public void close() {
        for (@NonNull ResourceSpi<?> spi: resourcesSpi.resourceSpis(true))
            spi.closeResource(this);
        fireEvent(ContextTransactionListener.ContextEvent.postClose);
        transactionListeners.clear();
        closed = true;
    }

    /** Get the shared static ActorContext.
     *
     * @return the static ActorContext singleton.
     */
    public static @NonNull ActorContext staticContext() {
        return StaticActorContext.singleton.get();
    }

    public @NonNull Locale getLocale() {
        return locale;
    }

    public void setLocale(@NonNull Locale locale) {
        this.locale = locale;
    }

    public @NonNull ZoneId getZoneId() {
        return zoneId;
    }

    public void setZoneId(@NonNull ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    public boolean hasUseCase(@NonNull CtxUseCaseKey<?> useCase) {
        return useCases.tryGet(useCase.ctxUseCaseOrdinal())!=null;
    }

    public void addUseCase(@NonNull CtxUseCase useCase) {
        assertNotClosed();
        // Stored under the use case's own ordinal, the same index that CtxUseCaseKey lookups use.
        useCases.set(useCase.ctxUseCaseOrdinal(), useCase, true);
    }

    public void removeUseCase(@NonNull CtxUseCaseKey<?> useCase) {
        assertNotClosed();
        useCases.remove(useCase.ctxUseCaseOrdinal());
    }

    public <U extends CtxUseCase> @Nullable U tryGetUseCase(@NonNull CtxUseCaseKey<U> useCaseKey) {
        assertNotClosed();
        @Nullable CtxUseCase useCase = useCases.tryGet(useCaseKey.ctxUseCaseOrdinal());
        if (useCase!=null) {
            // The stored value is checked against the key's value type.
            return useCaseKey.valueType().cast(useCase);
        }
        return null;
    }

    public <U extends CtxUseCase> @NonNull U getUseCase(@NonNull CtxUseCaseKey<? extends U> useCase) {
        return CommonUtil.asNonNull(this, useCase, tryGetUseCase(useCase));
    }

    /**
     * The child's name is the parent's name with subName appended. It gets an empty ResourceSet,
     * no listeners, the default locale and a UTC zone. Properties, credentials and use cases come
     * from clone() of the parent's.
     */
    public @NonNull ActorContext childContext(@NonNull String subName) {
        return new ActorContext(system,actorName.append(subName),propertiesSpi.propertySet().clone(),
                new ResourceSet(),credentials.clone(),useCases.clone());
    }

    /**
     * Only a context holding the system role may change the default. Child contexts copy the
     * parent's use cases, so the default does not apply to them.
     */
    public static void initUseCases(@NonNull SystemActorContext ctx,@NonNegative int defaultUseCases) {
        SystemRole.systemRole.assertHasRole(ctx);
        ActorContext.defaultUseCases=defaultUseCases;
    }
}
