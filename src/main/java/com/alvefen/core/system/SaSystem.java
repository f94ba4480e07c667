/*
 * Builds and runs the process-wide system object, a lazily created singleton that owns the
 * property, subsystem and resource sets, the credentials and the file resources, and registers
 * type catalogs with the default type system. Callers reach it through system(), which calls
 * startUp on every call; startUp adds a JVM shutdown hook the first time, calls handleStartUp to
 * add the log subsystem and register catalogs, then starts each subsystem in the set under the
 * system context. shutDown runs handleShutDown, closes subsystems and resources, and clears
 * properties and credentials, after which the next system() call starts it again.
 */
package com.alvefen.core.system;

import com.alvefen.core.credentials.CredentialsCatalog;
import com.alvefen.core.crypto.CryptoCatalog;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.id.IdCatalog;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogSystem;
import com.alvefen.core.log.sacore.SaCoreLogSystem;
import com.alvefen.core.system.credential.Credential;
import com.alvefen.core.system.credential.CredentialSet;
import com.alvefen.core.system.property.SystemPropertyKey;
import com.alvefen.core.system.property.SystemPropertySet;
import com.alvefen.core.system.resource.SystemResourceKey;
import com.alvefen.core.system.resource.SystemResourceSet;
import com.alvefen.core.system.resource.SystemResourceSpi;
import com.alvefen.core.system.subsystem.Subsystem;
import com.alvefen.core.system.subsystem.SubsystemKey;
import com.alvefen.core.system.subsystem.SubsystemSet;
import com.alvefen.core.system.subsystem.SubsystemSpi;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.format.Indent;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.type.DateTimes;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Typed;
import com.alvefen.core.util.BlackHoleMap;
import com.alvefen.core.util.SingletonSupplier;
import com.alvefen.core.util.WebUtil;
import com.alvefen.core.util.collection.CollectionTypes;
import com.alvefen.support.db.DbCatalog;
import com.alvefen.support.db.entity.DbValueTypes;
import com.alvefen.support.google.GoogleCatalog;
import com.alvefen.support.http.HttpClientCatalog;
import com.alvefen.support.jwt.JwtCatalog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SaSystem
		implements PropertySource, TextPrintable, Typed<SaSystem> {

	/**
	 * Protected and not final, so a subclass can replace the supplier; the default one builds a
	 * writable system named sacore.system through the no-argument constructor.
	 */
	protected static @NonNull SingletonSupplier<@NonNull SaSystem> singleton =
			new SingletonSupplier<>(SaSystem::new);
	/**
	 * The type's singleton factory goes through system(), so resolving the instance from the type
	 * also starts the system.
	 */
	public static final @NonNull JavaType<@NonNull SaSystem> type = 
			JavaType.forClass(SaSystem.class)
					.setSingleton((c,a)->SaSystem.system())
			;
	
	protected final @NonNull MultiPartName systemName;

	/**
	 * All three SPIs below are bound to the component-role context made in the constructor, not to
	 * sysCtx.
	 */
	protected final SystemPropertySet.@NonNull SystemPropertySetSpi propertiesSpi;
	protected final SubsystemSet.@NonNull SubsystemsSpi subsystemsSpi;
	protected final SystemResourceSet.@NonNull SystemResourceSetSpi resourcesSpi;
	protected final @NonNull CredentialSet credentials;
	protected final @NonNull SystemActorContext sysCtx;
	protected final @NonNull SystemFileResources fileResources;
	/**
	 * Appended to by every registerCatalogs overload with no duplicate check, in registration
	 * order.
	 */
	protected final @NonNull List<@NonNull TypeCatalog> catalogs = new ArrayList<>();
	/**
	 * Written under the instance lock in startUp and shutDown, but read without it in toString and
	 * tryGetRawPropertyValue.
	 */
	protected boolean initialized = false;
	/**
	 * Set once the first handleStartUp returns and never reset, so the shutdown hook and catalog
	 * registration happen once per instance.
	 */
	private boolean startUpHandled = false;
	
	protected SaSystem() {
		this(new MultiPartName("sacore","system"), false);
	}
	
	/**
	 * With readOnly the sets are backed by BlackHoleMap empty maps and the null credential set;
	 * otherwise subsystems sit in a LinkedHashMap, which keeps insertion order, and resources in a
	 * HashMap.
	 */
	protected SaSystem(@NonNull MultiPartName name, boolean readOnly) {
		systemName = name;
		@NonNull SaSystem self = this;
		
		// newSystemContext is overridable and runs here, before any subclass field initializers;
		// sysCtx carries systemRole, while compCtx, named with a trailing component part, carries
		// componentRole.
		sysCtx = self.newSystemContext(name, SystemRole.systemRole);
		final @NonNull SystemActorContext compCtx =
				self.newSystemContext(name.append("component"), SystemRole.componentRole);
		if (readOnly) {
			propertiesSpi = new SystemPropertySet(BlackHoleMap.emptyMap(), true)
					.spi(compCtx);
			subsystemsSpi =  new SubsystemSet(BlackHoleMap.emptyMap(), false)
					.spi(compCtx);
			resourcesSpi = new SystemResourceSet(BlackHoleMap.emptyMap(), true)
					.spi(compCtx);
			credentials = CredentialSet.nullCredentialSet;
		} else {
			propertiesSpi = new SystemPropertySet().spi(compCtx);
			subsystemsSpi = new SubsystemSet(new LinkedHashMap<>(), false)
					.spi(compCtx);
			resourcesSpi = new SystemResourceSet(new HashMap<>(), false)
					.spi(compCtx);
			credentials = new CredentialSet();
		}
		fileResources = new SystemFileResources();
	}
	
	public @NonNull SystemFileResources systemFileResources() {
		return fileResources;
	}

	/**
	 * Drops every entry that is not an existing directory, so plain files and missing paths never
	 * reach fileResources.
	 */
	protected void initializeFileResources(@NonNull SystemActorContext sysCtx, @NonNull List<@NonNull File> dirs) {
		dirs = dirs.stream().filter(f->f.isDirectory()).toList();
		fileResources.initialize(sysCtx, dirs);
	}
	
	protected void handleStartUp(@NonNull SystemActorContext sysCtx) {
		handleStartUp(sysCtx, true);
	}
	
	/**
	 * The log subsystem is added on every call, before the startUpHandled check; full is passed to
	 * it and also decides whether the type system is processed at the end.
	 */
	protected final void handleStartUp(@NonNull SystemActorContext sysCtx, boolean full) {
		subsystemsSpi.add(new SaCoreLogSystem(newSubsystemContext("log"), full));
		// Catalogs stay registered after shutDown, so a restart does not register them again.
		if (startUpHandled)
			return;
		
		// Each catalog is appended and processed immediately, in this order.
		registerCatalogs(
				JavaTypes.catalog,
				DateTimes.catalog,
				CollectionTypes.catalog,
				IdCatalog.catalog,
				SystemCatalog.catalog,
				CredentialsCatalog.catalog,
				CryptoCatalog.catalog,
				TextValueTypes.catalog,
				DbValueTypes.catalog,
				DbCatalog.catalog,
				HttpClientCatalog.catalog,
				JwtCatalog.catalog,
				GoogleCatalog.catalog
				);
		// Loaded by class name; any of these that cannot be found or read is skipped without
		// error.
		registerCatalogs(
				"com.alvefen.httpserver.HttpServerCatalog",
				"com.alvefen.msgqueue.MsgQueueCatalog",
				"com.alvefen.msgqueue.MsgQueueTestCatalog");
		// process runs once, after every catalog above has been handed to processCatalog.
		if (full)
			TypeSystem.defaultTypeSystem.process();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return toString(Level.DETAIL);
	}

	/**
	 * At INFO or above only the name is returned; below it, the initialized line is printed when
	 * the system is not initialized or the level is DEBUG or lower, and the uid only at DEBUG or
	 * lower.
	 */
	public @NonNull String toString(@NonNull Level level) {
		if (level.greaterThanOrEqualTo(Level.INFO))
			return systemName.toString();
		return TextPrinter.forClass(getClass())
				.printValueLine(systemName)
				.printKeyValueLine("initialized", initialized, !initialized || level.lessThanOrEqualTo(Level.DEBUG))
				.printKeyValueLine("uid", String.format("%08x", super.hashCode()), level.lessThanOrEqualTo(Level.DEBUG))
				.done()
				.toString();
	}

	@Override
	public @NonNull JavaType<? extends SaSystem> type() {
		return type;
	}
	
	
	/**
	 * The context is named sacore.subsystem plus shortName, and SubsystemActorContext appends ctx,
	 * so "log" gives sacore.subsystem.log.ctx; it carries a credential with subsystemRole.
	 */
	protected @NonNull SubsystemActorContext newSubsystemContext(@NonNull String shortName) {
		final @NonNull MultiPartName name =
				new MultiPartName("sacore", "subsystem", shortName);
		@NonNull SubsystemActorContext ctx =
				new SubsystemActorContext(this, name);
		ctx.addCredential(new SystemCredential(Collections.singletonList(SystemRole.subsystemRole)));
		return ctx;
	}
	
	/**
	 * The credential holds exactly the one role given.
	 */
	protected @NonNull SystemActorContext newSystemContext(
			@NonNull MultiPartName name, @NonNull SystemRole role) {
		@NonNull SystemActorContext ctx =
				new SystemActorContext(this, name);
		ctx.addCredential(new SystemCredential(Collections.singletonList(role)));
		return ctx;
	}
	
	/**
	 * An empty roles collection yields a context with no credential, the same as the public
	 * one-argument overload.
	 */
	protected @NonNull ActorContext newActorContext(
			@NonNull MultiPartName name, @NonNull Collection<@NonNull SystemRole> roles) {
		@NonNull ActorContext ctx =  new ActorContext(this, name);
		if (!roles.isEmpty())
			ctx.addCredential(new SystemCredential(roles));
		return ctx;
	}


	
	/**
	 * No credential is added, so the context holds no system role.
	 */
	public @NonNull ActorContext newActorContext(@NonNull MultiPartName name) {
		return new ActorContext(this, name);
	}
	
	/**
	 * The whole start-up runs under the lock, so a concurrent caller waits until it is complete.
	 * A call from the starting thread itself sees true and returns.
	 */
	protected final void startUp() {
		synchronized (this) {
			if (initialized)
				return;
			// The flag is set before any work, so if handleStartUp or a subsystem start throws, it
			// stays true and later system() calls return without retrying until shutDown runs.
			initialized = true;
			if (!startUpHandled) {
				// One hook is added on the first startUp; it runs shutDown at JVM exit.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						shutDown();
					}
				});
			}

			// Subsystems added by handleStartUp, including the log subsystem, are started by the
			// loop below. shutDown empties the subsystem set, so a restart adds them again.
			handleStartUp(sysCtx);
			// Set only after handleStartUp returns, so a throw inside it leaves catalog
			// registration to be repeated on the next handleStartUp call.
			startUpHandled = true;
			// Each subsystem's SPI is obtained and started with sysCtx, the system-role context.
			for (Subsystem<?> subsystem : subsystemsSpi.asList(false)) {
				@NonNull SubsystemSpi<?> subsystemSpi = subsystem.spi(sysCtx);
				subsystemSpi.startSubsystem(sysCtx);
			}
		}
		
		
	}
	
	/**
	 * Only the flag check and reset hold the lock; handleShutDown, closing and clearing run after
	 * it is released.
	 */
	private void shutDown() {
		synchronized (this) {
			if (!initialized)
				return;
			initialized = false;
		}
		// handleShutDown runs before any subsystem or resource is closed, so an override can still
		// use them.
		handleShutDown(sysCtx);
		for (Subsystem<?> subsystem : subsystemsSpi.asList(true)) {
			@NonNull SubsystemSpi<?> subsystemSpi = subsystem.spi(sysCtx);
			subsystemSpi.closeSubsystem(sysCtx);
		}

		// Resources are closed after all subsystems.
		for (SystemResourceSpi<?> resourceSpi : resourcesSpi.resourceSpis(true)) 
			resourceSpi.closeResource(sysCtx);

		// Properties and credentials are cleared last, after everything that might read them has
		// closed.
		propertiesSpi.clear();
		credentials.clear();
	}
	
	/**
	 * Hands the provider the system-role context, so the returned interface acts with system
	 * rights.
	 */
	protected <C> @NonNull C spi(@NonNull SystemServiceProvider<C> provider) {
		return provider.spi(sysCtx);
	}

	protected void handleShutDown(@NonNull SystemActorContext sysCtx) {
		//NOP for override
	}
	
	public @NonNull MultiPartName systemName() {
		return systemName;
	}
	
	/**
	 * On a read-only system this goes to the null credential set.
	 */
	public void addCredential(@NonNull Credential credential) {
		credentials.add(credential);
	}
	
	/**
	 * The caller's context, not sysCtx, is passed on to the subsystem set.
	 */
	public <A> @NonNull A getSubsystem(
			@NonNull ActorContext ctx,
			@NonNull SubsystemKey<A> key) {
		return subsystemsSpi.getSubsystem(ctx, key);
	}
		
	public <A> void setProperty(
			@NonNull ActorContext ctx, 
			@NonNull SystemPropertyKey<A> key, 
			@Nullable A value) {
		propertiesSpi.set(ctx, key, value);
	}
	
	public <A> @Nullable A tryGetProperty(
			@NonNull ActorContext ctx, 
			@NonNull SystemPropertyKey<A> key) {
		return propertiesSpi.tryGet(ctx, key);
	}
	
	public <A> @NonNull A getResource(
			@NonNull ActorContext ctx,
			@NonNull SystemResourceKey<A> key) {
		// The resource SPI is looked up by key, then asked for the resource on behalf of ctx.
		return resourcesSpi.getResourceSpi(key).resource(ctx);
	}
	
	@Override
	public @Nullable Object tryGetRawPropertyValue(@NonNull ActorContext ctx,
			@NonNull String key,	@NonNull Type<?> valueKey) {
		// valueKey is not consulted; "" returns the system itself, "java" and "env" expose the JVM
		// properties and environment, "ymdhms" formats the current instant in UTC, and any other
		// key gives null.
		switch (key) {
		case "":
			return this;
		case "name":
			return systemName();
		case "initialized":
			return initialized;
		case "type":
			return type();
		case "prop":
			return propertiesSpi.propertySet();
		case "subsystem":
			return subsystemsSpi.subsystems();
		case "resource":
			return resourcesSpi.resourceSet();
		case "java":
			return System.getProperties();
		case "env":
			return System.getenv();
		case "ymdhms": 
			return WebUtil.ymdhms.format(ZonedDateTime.ofInstant(Instant.now(), WebUtil.utcId));
		default:
			return null;
		}
	}

	@Override
	public void print(@NonNull ActorContext ctx, @NonNull TextPrinter writer,
			@NonNull Level level) {
		// toString() here is the DETAIL form; the nested sets are printed, indented, only when
		// level is DETAIL or above.
		writer.print(toString());
		if (Level.DETAIL.lessThanOrEqualTo(level))
			writer.println()
					.startFormat(Indent.format)
					.println(level, propertiesSpi.propertySet())
					.println(level, credentials)
					.println(level, subsystemsSpi.subsystems())
					.println(level, resourcesSpi.resourceSet())
					.endFormat()
					;
	}
	
	public @NonNull Collection<@NonNull TypeCatalog> catalogs() {
		// Returns the list itself, not a copy, so callers see later registrations.
		return catalogs;
	}

	protected void registerCatalogs(@NonNull TypeCatalog @NonNull... catalogs) {
		for (TypeCatalog catalog : catalogs) {
			this.catalogs.add(catalog);
			TypeSystem.defaultTypeSystem.processCatalog(catalog);
		}
	}
	protected void registerCatalogs(@NonNull Collection<@NonNull TypeCatalog> catalogs) {
		for (TypeCatalog catalog : catalogs) {
			this.catalogs.add(catalog);
			TypeSystem.defaultTypeSystem.processCatalog(catalog);
		}
	}
	
	protected void registerTypes(@NonNull Type<?> @NonNull... types) {
	}
	
	@SuppressWarnings("unchecked")
	protected void registerCatalogs(@NonNull String @NonNull ... catalogClassNames) {
		for (String catalogClassName : catalogClassNames) {
			try {
				@NonNull Class<? extends TypeCatalog> catalogClass = 
						(Class<? extends TypeCatalog>) Class.forName(catalogClassName);
				if (catalogClass != null) {
					Field catalogSingleton = catalogClass.getDeclaredField("catalog");
					if (catalogSingleton != null 
							&& Modifier.isStatic(catalogSingleton.getModifiers())) {
						@Nullable TypeCatalog catalog = (@Nullable TypeCatalog) catalogSingleton.get(null);
						if (catalog != null) {
							catalogs.add(catalog);
							TypeSystem.defaultTypeSystem.processCatalog(catalog);
						}
					}
				}
			} catch (Exception e) {
				// optional catalog not available; skip it
			}
			
		}
	}
	
	
	public @NonNull Logger getLogger(@NonNull MultiPartName id) {
		// Depends on the log subsystem that handleStartUp adds, and looks it up with the system
		// context.
		return LogSystem.subsystemKey.get(sysCtx).getLogger(id);
	}

	public @NonNull ActorContext newCliCtx(@NonNull String name) {
		// The name is sacore.clitool plus name, so newCommandLineContext gives
		// sacore.clitool.CommandLine, with the commandLine role.
		@NonNull MultiPartName ctxName = new MultiPartName("sacore","clitool", name);
		return newActorContext(ctxName, Collections.singletonList(SystemRole.commandLine));
	}

	public @NonNull ActorContext newCommandLineContext() {
		return newCliCtx("CommandLine");
	}
	
	/**
	 * Checked on every call. After shutDown clears the flag, the next call starts the subsystems
	 * again.
	 */
	public static @NonNull SaSystem system() {
		// The first get constructs the instance; startUp then returns at once while the system is
		// already initialized.
		@NonNull SaSystem system = singleton.get();
		system.startUp();
		return system;
	}
	
}
