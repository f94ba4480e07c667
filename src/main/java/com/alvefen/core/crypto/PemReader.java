package com.alvefen.core.crypto;

import com.alvefen.core.data.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The PemReader class allows you to extract the entries from PEM-encoded
 * document.
 */
public class PemReader implements AutoCloseable {
  private static final @NonNull Pattern beginPattern = Pattern.compile("-----BEGIN ([^-]*).*"); //$NON-NLS-1$

  /**
   * Create a PemReader that can the parse PEM data in the specified input
   * stream.
   * @param in The BufferReader used to read the PEM data.
   */
  public PemReader(@NonNull BufferedReader in) {
    this.in = in;
  }

  /**
   * Create a PemReader that can parse a string containing PEM-encoded content.
   * @param text The text.
   */
  public PemReader(@NonNull String text) {
    this.in = new BufferedReader(new StringReader(text));
  }

  private final @NonNull BufferedReader in;
  private @Nullable String entry;

  /**
   * Attempt to read the next PEM entry.
   * <p/>
   * If there are no more PEM entries, this method returns {@code null}.
   * @return The name of the PEM entry and the data contained in the entry.
   * @throws IOException If there was a problem reading the PEM document.
   */
  public @Nullable Pair<String,ByteArray> tryReadNext() throws IOException{
    final @Nullable String entry;
    if ( (entry = tryNextEntry()) != null )
      return Pair.of(entry,readData()); 
    else
      return null;
  }

  /**
   * Read the next PEM entry.
   * <p/>
   * If there are no more PEM entries, this method throws an Exception.
   * @return The name of the PEM entry and the data contained in the entry.
   * @throws IOException If there was a problem reading the PEM document.
   * @throws NoSuchElementException If there is no more PEM entries left to
   *   read.    
   */
  public @NonNull Pair<String,ByteArray> readNext() throws IOException{
    final @Nullable String entry;
    if ( (entry = tryNextEntry()) != null )
      return Pair.of(entry,readData());
    else
      throw new NoSuchElementException("PemEntry"); //$NON-NLS-1$
  }
  
  /**
   * Attempt to read the next PEM entry as the specified type.
   * <p/>
   * If there are no more PEM entries, this method returns {@code null}.
   * <p/>
   * NOTE: This will throw an Exception if the next PEM entry does not represent the specifed expected entry type.
   * @param ctx The actor context to use when converting the data.
   * @param expected The expected PEM entry type.
   * @param type The Type to use when converting the data.
   * @return The converted data.
   * @throws IOException If there was a problem reading the PEM document.
   */
  public <T> @Nullable T tryReadNext(@NonNull ActorContext ctx,@NonNull String expected,@NonNull Type<T>type) throws IOException{
    final @Nullable String entry;
    if ( (entry = tryNextEntry()) != null ) {
      if ( !expected.equals(entry) )
        throw new IllegalStateException("Expecting a "+expected+", not "+entry);
      return type.convert(ctx,readData());
    }
    else
      return null;
  }

  /**
   * Read the next PEM entry as the specified type.
   * <p/>
   * If there are no more PEM entries, this method throws an Exception.
   * @param ctx The actor context to use when converting the data.
   * @param expected The expected PEM entry type.
   * @param type The Type to use when converting the data.
   * @return The converted data.
   * @throws IOException If there was a problem reading the PEM document.
   * @throws NoSuchElementException If there is no more PEM entries left to
   *   read.
   */
  public <T> @Nullable T readNext(@NonNull ActorContext ctx,@NonNull String expected,@NonNull Type<T>type) throws IOException{
    @Nullable T value = tryReadNext(ctx,expected,type);
    if ( value != null )
      return value;
    throw new NoSuchElementException("PemEntry["+expected+"]"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Skip to the next PEM entry.
   * @return The name of the next PEM entry, or {@code null} if there are no
   *   more PEM entries.
   * @throws IOException If there was a problem reading the PEM data source.
   */
  public @Nullable String tryNextEntry() throws IOException {
    @Nullable String line;
    while ( (line = in.readLine()) != null ) {
      line = line.trim();
      final Matcher m = beginPattern.matcher(line);
      if ( m.matches() )
        return entry = m.group(1);
    }
    return null;
  }

  /**
   * Read the data associated with the current PEM entry.
   * @return The data.
   * @throws IOException If there was a problem reading the PEM data source or
   *  if {@code tryNextEntry()} was not called previously.
   */
  public @NonNull ByteArray readData() throws IOException {
    @Nullable String entry = this.entry;
    this.entry = null;
    if ( entry == null )
      throw new IOException("Call nextEntry first"); //$NON-NLS-1$

    final @NonNull StringBuilder enc = new StringBuilder();
    @Nullable String line;
    while ( (line = in.readLine()) != null && !line.startsWith("-----") ) { //$NON-NLS-1$
      line = line.trim();
      enc.append(line);
    }
    return ByteArray.valueOf(Base64.getDecoder().decode(enc.toString()));
  }

  /**
   * Close the PemReader.
   * @throws IOException If there was a problem reading from or closing the PEM
   *   data source.
   */
  @Override
  public void close() throws IOException{
    in.close();
  }
}
