/*
 * Finds named resources for the system and opens them as byte readers, SSD readers or files. A
 * relative path is looked up in a fixed order: the macOS keychain for "private/" paths, then the
 * configured directories, then the classpath. initialize must run first; until then there are no
 * directories and the keychain branch is off, so only classpath lookups succeed. The runProcess,
 * readProcess and fromProcess helpers start external commands with stderr merged into stdout. The
 * keychain lookup uses these helpers, and readConfiguration uses find to load every matching
 * properties file into an entity.
 */
package com.alvefen.core.system;

import com.alvefen.core.data.codepoint.array.BufferedCpReader;
import com.alvefen.core.data.codepoint.array.Utf8CpReader;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.codec.HexString;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.stream.InputStreamByteReader;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.io.SaIoRuntimeException;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.NoSuchElementException;
import com.alvefen.core.lang.valuesource.PropertySource;
import com.alvefen.core.property.OsInformation;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.ssd.SsdReader;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.BlackHoleMap;
import com.alvefen.core.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class SystemFileResources {
    /**
     * Directories searched in list order; stays empty until initialize supplies them.
     */
    private @NonNull List<@NonNull File> dirs = Collections.emptyList();
    /**
     * Enables the keychain branch for "private/" paths; set from the OS information in initialize.
     */
    private boolean isMac = false;

    SystemFileResources() {
        // Need to call initialize to set up file resources.
    }

    protected void initialize(@NonNull SystemActorContext ctx, @NonNull List<@NonNull File> dirs) {
        OsInformation osInfo = OsInformation.key.get(ctx);
        isMac = osInfo.isMac();
        this.dirs = dirs;
    }

    public @NonNull ByteArray runProcess(@NonNull String @NonNull ... command)
            throws IOException {
        // Stderr is merged into stdout so one stream carries all output, and an error text can be
        // reported with the exit code.
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        ByteArray data;
        // The output is drained fully before waitFor; waiting first could stall a child that
        // blocks while writing to a full pipe.
        try (ByteReader r = new InputStreamByteReader(p.getInputStream())) {
            data = r.readArrayFully();
        }
        try {
            int rc = p.waitFor();
            // A nonzero exit code becomes a runtime exception that carries the code and the output
            // decoded as UTF-8.
            if (rc != 0)
                throw new SaIoRuntimeException(
                        new MultiPartName("ctrl", "env", "process", "failed"),
                        "Processed failed with rc=$[rc], msg=$[out]",
                        null)
                        .add("rc", rc)
                        .add("out", data.read(TextCodec.utf8));
            return data;
        }
        catch (InterruptedException e) {
            // Interruption while waiting is rethrown wrapped in the unchecked IO exception.
            throw new SaIoRuntimeException(e);
        }
    }

    public @NonNull ByteReader readProcess(@NonNull String @NonNull ... command)
            throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // The process is neither waited for nor checked for its exit code; the caller only gets
        // the merged output stream.
        return new InputStreamByteReader(p.getInputStream());
    }

    public ByteReaderSource.@NonNull ProcessByteReaderSource fromProcess(@NonNull String @NonNull ... command) {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        // Nothing starts here: the builder is handed over, so the command runs only when the
        // source is opened.
        return new ByteReaderSource.ProcessByteReaderSource(pb);
    }

    public @Nullable SsdReader tryOpenSsdResource(@NonNull ActorContext ctx, @Nullable PropertySource propSource, @NonNull String path, int bufferSize)
            throws IOException {
        @Nullable ByteReader reader = tryOpenResource(ctx, path);
        if (reader != null)
            return new SsdReader(ctx, new BufferedCpReader(new Utf8CpReader(reader), bufferSize), propSource);
        else
            return null;
    }

    public @NonNull SsdReader openSsdResource(@NonNull ActorContext ctx, @Nullable PropertySource propSource, @NonNull String path, int bufferSize)
            throws IOException {
        // Delegates the search to tryOpenResource and adds a failure that names the searched
        // directories and the path.
        @Nullable SsdReader reader = tryOpenSsdResource(ctx, propSource, path, bufferSize);
        if (reader != null)
            return reader;
        else
            throw new NoSuchElementException("SysFileResources" + dirs.toString(), path);
    }

    public @Nullable ByteReader tryOpenResource(@NonNull ActorContext ctx, @NonNull String path)
            throws IOException {
        // Keychain branch: when the parsed name has exactly three parts, the second is the service
        // and the third the account. The secret printed by the security tool is decoded from hex
        // into bytes. Any other part count falls through to the normal search.
        if (path.startsWith("private/") && isMac) {
            MultiPartName name = MultiPartName.fromFullyQualifiedString(path);
            if (name.size() == 3) {
                String service = name.part(1);
                String account = name.part(2);
                try {
                    ByteArray data = runProcess("/usr/bin/security", "find-generic-password", "-a", account, "-s", service, "-w");
                    HexString hex = HexString.valueOf(data.read(TextCodec.utf8));
                    return hex.toByteArray().openReader();
                }
                catch (IOException e) {
                    // IO failures here, including a failed process start, become unchecked, unlike
                    // the directory and classpath branches.
                    throw new SaIoRuntimeException(e);
                }
            }
        }
        // The first directory holding the file wins, so earlier entries in dirs shadow later ones.
        for (File dir : dirs) {
            File file = new File(dir, path);
            if (file.exists())
                return new InputStreamByteReader(file);
        }
        // The leading slash makes the classpath lookup absolute, not relative to this class's
        // package.
        @Nullable InputStream in = getClass().getResourceAsStream("/" + path);
        if (in != null)
            return new InputStreamByteReader(in);
        return null;
    }

    public @NonNull LinkedList<@NonNull ByteReaderSource> find(@NonNull ActorContext ctx, @NonNull String path) {
        LinkedList<@NonNull ByteReaderSource> results = new LinkedList<>();
        // A keychain match returns a single source at once and skips the directories and the
        // classpath.
        if (path.startsWith("private/") && isMac) {
            MultiPartName name = MultiPartName.fromFullyQualifiedString(path);
            if (name.size() == 3) {
                String service = name.part(1);
                String account = name.part(2);
                ProcessBuilder pb = new ProcessBuilder("/usr/bin/security", "find-generic-password", "-a", account, "-s", service, "-w");
                results.add(new ByteReaderSource.ProcessByteReaderSource(pb));
                return results;
            }
        }
        for (File dir : dirs) {
            File file = new File(dir, path);
            if (file.exists()) {
                // addFirst reverses the order: iteration visits the classpath copy first, then the
                // directories from last to first.
                results.addFirst(new ByteReaderSource.FileByteReaderSource(file));
            }
        }
        @Nullable URL url = getClass().getResource("/" + path);
        if (url != null)
            results.addFirst(new ByteReaderSource.UrlByteReaderSource(url));
        return results;
    }

    public final @Nullable File tryGetFile(@NonNull ActorContext ctx, @NonNull String path)
            throws IOException {
        // A path starting with "/" skips the directory and classpath search and is only checked as
        // given.
        if (!path.startsWith("/")) {
            for (File dir : dirs) {
                File file = new File(dir, path);
                if (file.exists())
                    return file;
            }
            final @Nullable URL url = getClass().getResource("/" + path);
            // A classpath hit is used only for a plain file: URL with no host, such as a class
            // directory; an entry inside a jar has a different protocol and is skipped.
            if (url != null && "file".equalsIgnoreCase(url.getProtocol())
                    && StringUtil.trimToNull(url.getHost()) == null
                    && url.getFile() != null) {
                File file = new File(url.getFile());
                if (file.exists())
                    return file;
            }
        }
        // Last resort: the path taken as is, so a relative path resolves against the working
        // directory.
        File file = new File(path);
        if (file.exists())
            return file;
        return null;
    }

    public @NonNull ByteReader openResource(@NonNull ActorContext ctx, @NonNull String path)
            throws IOException {
        @Nullable ByteReader reader = tryOpenResource(ctx, path);
        if (reader != null)
            return reader;
        else
            throw new NoSuchElementException("SysFileResources" + dirs.toString(), path);
    }

    public <WT extends EntityWrapper> @NonNull WT readConfiguration(@NonNull ActorContext ctx, @NonNull WT config) {
        EntityType entityType = config.toEntity().type();
        TextEntity textEntity = config.toEntity().getOrCreateFacet(TextEntityType.facetKey);
        // For an entity type whose short name is "Mail", this looks for "config/Mail.properties".
        String configFile = "config/" + entityType.name().shortName() + ".properties";
        for (ByteReaderSource src : find(ctx, configFile)) {
            // Every source that is found is read into the same text facet in find's order, and
            // each reader is closed before the next one opens.
            try (SsdReader reader = src.openSsdResource(ctx)) {
                textEntity.readText(ctx, reader, BlackHoleMap.emptyMap());
            }
        }
        return config;
    }

    @SideEffectFree
    @Override
    public @NonNull String toString() {
        // Only the mac flag and the number of directories are printed, not the directory paths.
        return TextPrinter.forClass(getClass())
                .printValueLine("mac", isMac)
                .printValueLine(dirs.size())
                .done()
                .toString();
    }


}
