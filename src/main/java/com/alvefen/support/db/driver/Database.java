/*
 * Builds a Database from configuration: it reads config/db.properties from every system file
 * resource that matches, then takes the JDBC URL, the autoCommit setting, the database flavor and
 * the driver properties from it. Instances come into being through a SystemResourceKey, and the
 * factory wraps each one in a DatabaseSpi that hands back the same object. Database keeps no
 * connection itself. Each newConnection call opens a fresh JDBC connection, and the caller owns
 * and closes it.
 */
package com.alvefen.support.db.driver;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.log.Logger;
import com.alvefen.core.property.NamedPropertyMap;
import com.alvefen.core.property.PropertyMap;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.ByteReaderSource;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.system.resource.SystemResourceKey;
import com.alvefen.core.system.resource.SystemResourceSpi;
import com.alvefen.core.text.ssd.SsdReader;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.support.db.entity.query.flavor.DbFlavor;
import com.alvefen.support.db.entity.query.flavor.postgres.PostgresDb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class Database {
	
	public static final @NonNull Type<Database> type = JavaType.forClass(Database.class);
	
	/**
	 * The default key names the database safeature.database.primary.
	 */
	public static final @NonNull SystemResourceKey<Database> key = key("primary");
	
	

	public static @NonNull SystemResourceKey<Database> key(@NonNull String name) {
		@NonNull MultiPartName fqn = new MultiPartName("safeature","database",name);
		// The factory ignores its second argument and returns the inner DatabaseSpi, whose
		// resource() yields the Database built here.
		return SystemResourceKey.valueOf(fqn, type, (ctx,unused)->new Database(ctx,fqn,"config/db.properties").new DatabaseSpi());
	}
	
	private final @NonNull Logger logger;
	private final @NonNull ActorContext ctx;
	private final @NonNull String url;
	private final @NonNull MultiPartName name;
	private final @NonNull PropertyMap config = new NamedPropertyMap("DatabaseConfig");
	private final @NonNull Properties properties = new Properties();
	private @UnknownKeyFor @NonNull @Initialized boolean autoCommit = true;
	private final @NonNull DbFlavor dbFlavor;


	private Database(@NonNull ActorContext ctx,@NonNull MultiPartName name,@NonNull String configFile) {
		this.ctx = ctx;
		this.logger = Logger.valueOf(getClass());
		this.name = name;
		
		// Each source that is found is read in turn into the one config map. Try-with-resources
		// closes each reader, even when reading throws.
		for (ByteReaderSource src :  ctx.system().systemFileResources().find(ctx, configFile)) {
			try (SsdReader r = src.openSsdResource(ctx)){
				config.readText(ctx, r, Collections.emptyMap());
			}
		}
		this.url = config.getValue(ctx, TypedValueKey.valueOf("url",JavaTypes.string));
		// This replaces the field's initial true. false is passed as the fallback value for the
		// autoCommit lookup.
		autoCommit = config.getValue(ctx, TypedValueKey.valueOf("autoCommit",JavaTypes.bool),false);
		@NonNull String dbFlavor = config.getValue(ctx, TypedValueKey.valueOf("dbFlavor",JavaTypes.string));
		// Only "postgres" is accepted. Any other value throws NoSuchElementException, so
		// construction fails and no Database exists for that key.
		switch (dbFlavor) {
			case "postgres" : this.dbFlavor = PostgresDb.flavor;
			
				// Entries listed under the "properties." prefix become JDBC driver properties.
				// ByteArray values are decoded as UTF-8 text, and null values are skipped, because
				// java.util.Properties, a Hashtable, throws on a null value.
				config.keyValueList("properties.").forEach(kvp->{
					@NonNull String key = kvp.getKey();
					@Nullable Object value = kvp.tryGetValue();
					if (value instanceof ByteArray)
						value = ((ByteArray)value).read(TextCodec.utf8);
					if (value != null)
						this.properties.put(key, value);
				});
				break;
			
			default : throw new NoSuchElementException("DbFlavor",dbFlavor);
		}
	}
	
	public boolean autoCommit() {
		return autoCommit;
	}
	
	public @NonNull DbFlavor dbFlavor() {
		return dbFlavor;
	}
	
	public @NonNull Connection newConnection() throws SQLException {
		// A new physical connection is opened on every call, with no pooling, using the configured
		// URL and driver properties.
		@NonNull Connection conn = DriverManager.getConnection(url,properties);
		conn.setAutoCommit(autoCommit);
		return conn;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Prints the name, URL and property names, for example
		// safeature.database.primary[url[user]]. Property values are not printed.
		return name.toString() + "[" + url + properties.keySet() + "]";
	}

	
	private class DatabaseSpi implements SystemResourceSpi<Database> {

		@Override
		public @NonNull Database resource(@NonNull ActorContext ctx) {
			return Database.this;
		}

		/**
		 * There is nothing to release here, because connections belong to the SqlConnection
		 * objects that opened them.
		 */
		@Override
		public void closeResource(@NonNull SystemActorContext ctx) {
			
		}
		
	}
}
