package com.alvefen.core.entity.codegen;

import com.alvefen.core.crypto.digest.CommonDigest;
import com.alvefen.core.crypto.digest.NonRepeatableDigestWriter;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.property.DevEnvironment;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.code.CodeGenClassFile;
import com.alvefen.core.text.writer.impl.OutputStreamTextPrinter;
import com.alvefen.core.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helper class used to generate a collection of class files for a particular EntityType.
 *
 * <p>
 * The registered ClassFileGenerator instances are invoked by generate(), which lets them add class files
 * to this context.  The collected class files are then completed and written to the file system by write().
 * </p>
 */
public class ClassFileGenerationContext {
	public static final @NonNull Logger logger=Logger.valueOf(ClassFileGenerationContext.class);

	public final @NonNull ActorContext ctx;
	public final @NonNull EntityType entityType;
	public final @NonNull ByteArray entityTypeDigest;
	public final @NonNull List<ClassFileGenerator> generators;
	/**
	 * Insertion order is kept, so write() emits files in the order the generators added them.
	 */
	public final @NonNull Map<String, CodeGenClassFile> classFiles=new LinkedHashMap<>();

	ClassFileGenerationContext(@NonNull ActorContext ctx,@NonNull EntityType entityType,@NonNull List<ClassFileGenerator> generators) {
		this.ctx=ctx;
		this.entityType=entityType;
		this.generators=generators;
		// Computed once, so digest() returns the same value on every call without rehashing.
		this.entityTypeDigest=CommonDigest.sha256.digest(this.entityType);
	}

	/**
	 * Expands a short class name into a fully qualified name based on the package name of the Entity Type.
	 *
	 * @param className The name of the class, possibly a single part, shortName relative to the EntityType's package name.
	 *     or possible a fully qualified name.
	 * @return If the className is multiPart, then the supplied className is returned.  Otherwise the single part
	 *     name is assumed to refer to a class in the Entity Type's namespace and is expanded into a fully qualified name.
	 */
	public @NonNull MultiPartName expand(@NonNull MultiPartName className) {
		//if this is a multi part name, then then that means we have sub packaging
		//so we just return it as is
		if (className.size()>1)
			return className;

		//so at this point we know we have a single part name, and/or are a single part away
		//from the package name, so we replace the last part of the current package
		//with this name
		return MultiPartName.fromClass(entityType.getClass()).removeLast().append(className.shortName());
	}

	/**
	 * Constructs a fully qualified class name for a class created based on an EntityType.
	 *
	 * <p>
	 * The class name is built from the entity type's simple class name with "Type" and "Entity" removed,
	 * followed by the suffix, in the entity type's package.
	 * </p>
	 * @param entityType The entity type that the class is being generated for.  This class's package name will be used
	 *                   the generated class's name.
	 * @param suffix The suffix that is appended to the class name.
	 * @return a fully qualified class name for the specified type
	 */
	public static @NonNull MultiPartName className(@NonNull EntityType entityType,@NonNull String suffix) {
		// Every "Type" and then every "Entity" anywhere in the member name is removed, not just a
		// trailing one. For example, "orderEntityType" with suffix "Bean" becomes "orderBean". Two
		// entity types can therefore map to the same name.
		return MultiPartName.fromClass(entityType.getClass()).removeLast()
			.append(StringUtil.toMemberName("", entityType.getClass().getSimpleName())
				.replace("Type", "")
				.replace("Entity", "")+suffix
			);
	}

	/**
	 * Provides a fully qualified class name for a class created based on the supplied entityType.
	 *
	 * Shorthand for className(entityType, suffix).
	 *
	 * @param suffix The suffix to use.
	 * @return a fully qualified class name for the supplied Entity Type
	 *
	 * @see ClassFileGenerationContext#className(EntityType, String)
	 */
	public @NonNull MultiPartName className(@NonNull String suffix) {
		return className(entityType, suffix);
	}

	/**
	 * SHA-256 digest of the entityType.
	 *
	 * @return SHA-256 digest of entityType.
	 */
	public @NonNull ByteArray digest() {
		return entityTypeDigest;
	}

	/**
	 * Creates a SHA-256 digest for the supplied versionInfo and the generated entity type.
	 * @param versionInfo The version info that is provided
	 * @return A sha-256 digest of the provided version info and the entity type.
	 */
	public @NonNull ByteArray digest(@NonNull String versionInfo) {
		// The writer is closed even if a write throws. The order matters: versionInfo is hashed
		// before entityType, and swapping them changes the result.
		try (@NonNull NonRepeatableDigestWriter writer=CommonDigest.sha256.digestWriter()) {
			writer.write(TextCodec.utf8, versionInfo);
			writer.write(entityType);
			return writer.done();
		}
	}

	/**
	 * Method used to generate class files and register them with the generation context.  This will invoke the
	 * generateClassFile method of each ClassFileGenerator.
	 */
	public void generate() {
		// Generators run in list order, and each may add entries to classFiles that write() later
		// emits.
		for(ClassFileGenerator generator:generators)
			generator.generateClassFile(this);
	}

	private @NonNull boolean shouldWrite(@NonNull CodeGenClassFile classFile,@NonNull File file) {
		// Only a WrapperClassFile can veto writing. Every other class file is always written and
		// overwrites any existing file.
		if (classFile instanceof WrapperClassFile)
			return ((WrapperClassFile) classFile).shouldWrite(this, file);
		return true;
	}

	/**
	 * Method used to write class files out to disk.
	 */
	@SuppressWarnings({"nullness"})
	public void write() {
		@NonNull DevEnvironment dev= DevEnvironment.key.get(ctx);

		for(CodeGenClassFile classFile : classFiles.values()) {
			// done() runs on every class file before its name is read, even when shouldWrite later
			// skips it.
			classFile.done();
			@NonNull MultiPartName name = classFile.name();
			// The file is the class's short name plus ".java", placed under "main", "generated"
			// and the package parts of the name.
			@NonNull File file = dev.getFile("main", "generated", name.removeLast(), name.shortName() + ".java");

			@Nullable File dir = file.getParentFile();
			// The directory is created before shouldWrite is checked, so it can exist even when no
			// file is written. The result of mkdirs() is ignored.
			if (dir != null && !dir.exists()) {
				logger.log(ctx, Level.INFO, "Creating directory $[#1]", dir.getAbsolutePath());
				dir.mkdirs();
			}

			if (!shouldWrite(classFile, file))
				continue;

			logger.log(ctx, Level.INFO, "Writing $[#1]", file);
			// An IOException is rethrown unchecked, which stops writing any remaining class files.
			try (@NonNull TextPrinterStream ps=new OutputStreamTextPrinter(ctx, file)) {
				classFile.generateCode(ctx, ps);
			} catch (IOException e) {
				throw new SaIoRuntimeException(e);
			}
		}
	}
}
