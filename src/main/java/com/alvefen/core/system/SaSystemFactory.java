/*
 * Bootstraps the running SaSystem. A factory opens a context from the static system carrying
 * internal and file, exec and url credentials. newSystem loads property sources into that
 * context's property set and reads the concrete system from Core.system, and init starts it and
 * registers shutdown hooks. SaSystemSupplier runs newSystem, then init, then close once per
 * supplier.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.spi.FormatString;
import com.alvefen.core.property.PropertySet;
import com.alvefen.core.property.SystemPropertyHandler;
import com.alvefen.core.serialization.ssd.SsdCredentials;
import com.alvefen.core.serialization.ssd.SsdObjectReader;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.IoUtil;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.NoticeSet;
import com.alvefen.core.util.WebUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.function.Supplier;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class SaSystemFactory implements AutoCloseable {
	
	final @NonNull SsdCredentials ssdCreds = 
		new SsdCredentials(SsdCredentials.SsdRole.readFiles,SsdCredentials.SsdRole.systemExec,SsdCredentials.SsdRole.url);
	
	final @NonNull SystemInternalCredentials intCreds = 
		new SystemInternalCredentials(SystemInternalCredentials.SystemInternalRole.system, SystemInternalCredentials.SystemInternalRole.initializing);
	
	final @NonNull ActorContext ctx;
	final @NonNull PropertySet ps;
	
	{
		// Runs for each factory before any method; ps is this context's property set, which every
		// read below fills.
		this.ctx = SaStaticSystem.system().contextFactory().addCredentials(intCreds,ssdCreds).newActorContext();
		this.ps = ctx.properties();
	}
	
	/**
	 * Data items become #1, #2 and so on in order, beside #when, #source and #level. For example
	 * log(INFO, "Running $[#1]", system) prints the time, the level padded to 8 columns, the
	 * context, then the system.
	 */
	private void log(@NonNull Level level,@NonNull String message,@NonNull Object...data) {
		@NonNull HashMap<MultiPartName,Object> dataMap = new HashMap<>(data.length+2);
		for (int idx=0;idx<data.length;idx++) {
			dataMap.put(new MultiPartName("#"+(idx+1)),data[idx]);
		}
		dataMap.put(new MultiPartName("#when"),WebUtil.toWebTime(Instant.now()));
		dataMap.put(new MultiPartName("#source"),ctx);
		dataMap.put(new MultiPartName("#level"),level);
		
		FormatString fs = new FormatString("$[#when] $[#level (sf=%-8s)]: [$[#source]] "+message);
		@NonNull String result = fs.toString(ctx, ctx.properties(), dataMap);
		
		System.out.println(result);
	}
	
	private void tryRead(@NonNull File file) throws IOException {
		// A missing or unreadable file is skipped silently; only failures while reading an
		// existing file throw.
		if (file.exists() && file.canRead()) {
			try (@NonNull SsdObjectReader r = new SsdObjectReader(ctx,file.getName(),new FileInputStream(file))) {
				ps.read(ctx, r, null);
			}
		}
	}
	
	@NonNull SaSystem init(@NonNull SaSystem system) {
		// Only systems convertible to SaSystemSpi are started and get a stop hook, while the
		// pre-shutdown trigger is registered in every case. The JVM runs shutdown hooks in no set
		// order.
		@Nullable SaSystemSpi systemSpi = SaSystemSpi.type.tryConvert(ctx, system);
		if (systemSpi != null) {
			systemSpi.start(ctx);
			Runtime.getRuntime().addShutdownHook(new Thread(()->systemSpi.stop(ctx)));
		}
		Runtime.getRuntime().addShutdownHook(new Thread(()->SystemPropertyHandler.triggerPreSystemShutdown(ctx, ps)));
		
		return system;
	}
		
	@NonNull SaSystem newSystem() {	
		// Removes Core.system first, so the lookup at the end of this method depends on what the
		// loading steps below set.
		ps.removeProperty(ctx, new MultiPartName("Core","system"));
		
		// Read order: local Properties.ssd, bundled /SystemProperties.ssd, bundled
		// /FeatureProperties.ssd, then local FeatureProperties.ssd; any read failure logs and
		// exits with status 3.
		try {
			tryRead(new File("Properties.ssd"));
		} catch (Exception e) {
			log(Level.INFO, "Failed to read Properties.ssd due to $[#1 (debugString)]", e);
			System.exit(3);
		}
		
		try (@NonNull SsdObjectReader r = new SsdObjectReader(ctx,"SystemProperties",
					IoUtil.getInputStreamResource(SaSystem.class,"/SystemProperties.ssd"))) {
			ps.read(ctx, r, null);
		} catch (Exception e) {
			log(Level.INFO, "Failed to read /SystemProperties.ssd due to $[#1 (debugString)]", e);
			System.exit(3);
		}
		try (@NonNull SsdObjectReader r = new SsdObjectReader(ctx,"FeatureProperties",
				IoUtil.getInputStreamResource(SaSystem.class,"/FeatureProperties.ssd"))) {
			ps.read(ctx, r, null);
		} catch (FileNotFoundException e) {
			// No FeatureProperties.ssd resource to read.
		} catch (Exception e) {
			log(Level.INFO, "Failed to read /FeatureProperties.ssd due to $[#1 (debugString)]", e);
			System.exit(3);
		}
		
		
		try {
			tryRead(new File("FeatureProperties.ssd"));
		} catch (Exception e) {
			log(Level.INFO, "Failed to read FeatureProperties.ssd due to $[#1 (debugString)]", e);
			System.exit(3);
		}
		
		@NonNull NoticeSet notices = new NoticeSet();
		// Handlers run after all four sources are loaded; notices they raise are printed but do
		// not stop startup.
		SystemPropertyHandler.triggerPostPropertyLoad(ctx, ps,notices);

		if (!notices.isEmpty()) {
			notices.debug(ctx, ctx.stdout(), Level.INFO);
		}

		@NonNull SaSystem system = ps.getProperty(ctx, new MultiPartName("Core","system"), SaSystem.type);
		log(Level.INFO,"Running $[#1]",system);
		return system;
	}
	
	@Override
	public void close() {
		// Drops the initializing role from intCreds before closing the context.
		intCreds.removeRole(SystemInternalCredentials.SystemInternalRole.initializing);
		ctx.close();
	}
	
	static class SaSystemSupplier implements Supplier<SaSystem> {
		
		private volatile @Nullable SaSystem value;

		@Override
		public @NonNull SaSystem get() {
			// The volatile field is read once into a local. The lock is taken only while no system
			// exists, and the second check inside it keeps two threads from both building one.
			@Nullable SaSystem value = this.value;
			if (value != null) return value;
			// Double-checked lazy creation of the system.
			synchronized(this){
				if (this.value == null) {
					try (SaSystemFactory factory = new SaSystemFactory()) {
						@NonNull SaSystem newValue = factory.newSystem();
						factory.init(newValue);
						this.value = newValue;
						return newValue;
					}
				}
			}
			// Reached when another thread stored the value while this one waited for the lock.
			return CommonUtil.asNonNull(this.value);
		}
	}

}
