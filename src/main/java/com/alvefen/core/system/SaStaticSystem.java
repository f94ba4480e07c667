/*
 * Builds one process-wide system when the class initializes. The constructor creates the root
 * property set "__" and fills it through a short-lived context holding the system and initializing
 * roles. It adds the Context and Data subsets, itself under Core.system and Core.staticSystem, the
 * rule, exec and type tools, and the two OS property views, then builds childProperties holding
 * name and id. Contexts made here or through contextFactory read systemProperties.
 */
package com.alvefen.core.system;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.credentials.Credential;
import com.alvefen.core.credentials.MutableCredentialsSet;
import com.alvefen.core.credentials.UniversalAccessControl;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.property.MatchesRuleTool;
import com.alvefen.core.property.PropertyExecTool;
import com.alvefen.core.property.PropertyReader;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.property.PropertyTypeTool;
import com.alvefen.core.property.PropertyWriter;
import com.alvefen.core.property.SimpleRuleTool;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.TypeConversionException;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.MutableTypedValue;

import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class SaStaticSystem implements SaSystem {

	/**
	 * Converting this system to PropertyReader or PropertyWriter yields childProperties, which
	 * holds only name and id.
	 */
	@ClassType
	public static final SimpleJavaType<SaStaticSystem> type =
			SimpleJavaType.builder(SaStaticSystem.class,
					SaSystem.type).
				convertsTo((c,k,v)->v.childProperties, PropertyWriter.type,PropertyReader.type).
				register();
	
	/**
	 * Static fields initialize in textual order, so type is already registered when this
	 * constructor runs.
	 */
	private static final @NonNull SaStaticSystem singleton = new SaStaticSystem();
	
	private final @NonNull PropertySet systemProperties;
	private final @NonNull PropertySet childProperties;
	
	private final @NonNull MutableTypedValue<String> name = new MutableTypedValue.MutableTypedValueImpl<>(Types.string, "StaticSystem");
	private final @NonNull MutableTypedValue<SystemKey> id = new MutableTypedValue.MutableTypedValueImpl<>(Types.systemKey,new SystemKey(SystemKeyDomain.saShortKey,0L));
	
	private final @NonNull SystemInternalCredentials internalCredentials = new SystemInternalCredentials(SystemInternalCredentials.SystemInternalRole.staticSystem,SystemInternalCredentials.SystemInternalRole.system);
	
	private final @NonNull SaStaticContext systemContext;
	private final @NonNull ActorContextImpl emptyContext;
	private final @NonNull TypeSystem typeSystem = TypeSystem.defaultTypeSystem;
	
	private SaStaticSystem() {
		// Field initializers, including typeSystem, have already run before this body, so
		// typeSystem is set when the contexts below use it.
		systemProperties = new PropertySet(new MultiPartName("__"),null,SaSystem.systemAcl);
		
		systemContext = new SaStaticContext(this,typeSystem,new MutableCredentialsSet(internalCredentials));
		
		// This context, together with its initializing role, is closed when the block ends.
		try (ActorContext ctx = newActorContext(new SystemInternalCredentials(SystemInternalCredentials.SystemInternalRole.system,SystemInternalCredentials.SystemInternalRole.initializing))) {
			systemProperties.setProperty(ctx,MultiPartName.valueOf("Context"),new PropertySet(new MultiPartName("__","Context"),ActorContext.contextAcl));
			systemProperties.setProperty(ctx,MultiPartName.valueOf("Data"),new PropertySet(new MultiPartName("__","Data"),UniversalAccessControl.allAccess));
			systemProperties.setProperty(ctx,new MultiPartName("Core","system"),this);
			systemProperties.setProperty(ctx,new MultiPartName("Core","staticSystem"),this);
			systemProperties.setProperty(ctx,MultiPartName.valueOf("Core.tool.simpleRule"),new SimpleRuleTool());
			systemProperties.setProperty(ctx,MultiPartName.valueOf("Core.tool.matches"),new MatchesRuleTool());
			systemProperties.setProperty(ctx,MultiPartName.valueOf("Core.tool.exec"),new PropertyExecTool());
			systemProperties.setProperty(ctx,MultiPartName.valueOf("Core.tool.type"),new PropertyTypeTool());
			
			systemProperties.setProperty(ctx,OsJavaPropertySet.propertyKey,new OsJavaPropertySet());
			systemProperties.setProperty(ctx,OsEnvironmentPropertySet.propertyKey,new OsEnvironmentPropertySet());
			
			// Built inside the block so the same initializing context can fill it.
			childProperties = new PropertySet(new MultiPartName("__","Core","system"),null,SaSystem.systemAcl);
			
			childProperties.setProperty(ctx,MultiPartName.valueOf("name"),name);
			childProperties.setProperty(ctx,MultiPartName.valueOf("id"),id);
		} catch (Exception e) {
			// Any setup failure becomes an IllegalStateException, so the singleton, and class
			// initialization with it, fails.
			throw new IllegalStateException(e);
		}
				
		// Shared context with no credentials, returned by getActorContext and by newActorContext
		// when it gets no credentials.
		emptyContext = new ActorContextImpl(this,typeSystem,new MutableCredentialsSet().toImmutableCredentialsSet(),properties());
	}
	
	public static @NonNull SaStaticSystem system() {
		return singleton;
	}
	
	@Override
	public @NonNull SimpleJavaType<? extends SaSystem> type() { 
		return type;
	}

	@Override
	public @NonNull PropertySet properties() {
		return systemProperties;
	}
	
	public @NonNull ActorContextImpl getActorContext() {
		return emptyContext;
	}
	
	@Override
	public @NonNull SaActorContextFactoryImpl contextFactory() {
		// The builder starts with no credential set; callers such as SaSystemFactory add their own
		// before calling newActorContext.
		return new SaActorContextFactoryImpl(this,null,systemProperties,typeSystem);
	}
	
	private @NonNull ActorContextImpl newActorContext(@NonNull Credential @NonNull ... credentials) {
		
		// With no credentials the shared emptyContext is reused; otherwise each call returns a
		// fresh context bound to systemProperties.
		if (credentials.length == 0) return emptyContext;
		
		MutableCredentialsSet actorCredentials = new MutableCredentialsSet();
		if (credentials.length > 0) {
			actorCredentials.addAll(Arrays.asList(credentials));
		}
		return new ActorContextImpl(this,typeSystem,actorCredentials.toImmutableCredentialsSet(),properties());
	}
	
	

	@Override
	public @NonNull String toString() {
		// Includes systemContext, whose string is its class name followed by its credentials.
		return getClass().getSimpleName()+"[name="+name.value()+",id="+id.value()+", ctx="+systemContext+"]";
	}

	/**
	 * Context type used for systemContext; it fixes the credentials and takes its property set
	 * from the given system.
	 */
	private final static class SaStaticContext extends ActorContextImpl {

		private SaStaticContext(@NonNull SaSystem system, @NonNull TypeSystem typeSystem,
				@NonNull MutableCredentialsSet credentials) {
			super(system, typeSystem, credentials.toImmutableCredentialsSet(), system.properties());
		}
	}

	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level)
			throws TypeConversionException {
		// Debug output covers only childProperties, that is name and id, at FINE.
		childProperties.debug(ctx, out, Level.FINE);
	}

}
