/*
 * Command-line tool that prints an SSD file as flat property lines. The top-level process reads
 * tokens and, for each key, recurses into a child reader. The private overload prints every value
 * under its dotted key path, so key a holding key b holding value 5 prints "a.b: 5". A child
 * reader is opened and closed around each recursion, so reading then resumes in the parent.
 */
package com.alvefen.core.serialization.ssd;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.serialization.ssd.reader.SsdKey;
import com.alvefen.core.serialization.ssd.reader.SsdNullValue;
import com.alvefen.core.serialization.ssd.reader.SsdToken;
import com.alvefen.core.serialization.ssd.reader.SsdTokenReader;
import com.alvefen.core.serialization.ssd.reader.SsdValue;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SsdToPropertyMap implements Closeable {

	private final @NonNull SsdTokenReader r;
	
	public SsdToPropertyMap(@NonNull InputStream in) throws IOException {
		this.r = new SsdTokenReader("SsdFile",in);
	}
	
	public void process() throws IOException {
		// Only keys are handled at the top level. Top-level values and other tokens are skipped,
		// and a top-level key's own annotations are never printed.
		for (SsdToken token = this.r.readToken(); token != null; token = this.r.readToken()) {
			if (token instanceof SsdKey key) {
				try (SsdTokenReader childReader = this.r.childReader()) {
					process(new MultiPartName(key.key()), childReader);
				}
			}
		}
	}

	private void process(@NonNull MultiPartName name, @NonNull SsdTokenReader r) throws IOException {
		for (SsdToken token = r.readToken(); token != null; token = r.readToken()) {
			if (token instanceof SsdValue<?> vt) 
				System.out.println(name.fullName(".") + ": " + vt.value());
			else if (token instanceof SsdNullValue) 
				System.out.println(name.fullName(".") + ": null");
			else if (token instanceof SsdKey key) {
				// A nested key's annotations are printed on a line under the parent's path, not
				// under the key's own path.
				if (!key.annotations().isEmpty())
					System.out.println(name.fullName(".") + key.annotations());
				try (SsdTokenReader childReader = r.childReader()) {
					process(name.append(key.key()), childReader );
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		this.r.close();
	}

	public static void main(@NonNull String[] args) throws Exception {
		// Requires exactly one argument, the file path; otherwise it prints usage and exits with
		// status 1.
		if (args.length != 1) {
			System.out.println("Usage: SsdToPropertyMap filePath");
			System.exit(1);
		}
		// Closing the tool closes the token reader.
		try (SsdToPropertyMap tool = new SsdToPropertyMap(new FileInputStream(args[0]))) {
			tool.process();
		}
	}
	
}
