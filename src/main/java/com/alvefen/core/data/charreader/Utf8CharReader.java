/*
 * Decodes UTF-8 bytes from a wrapped byte stream into code points, one per read, and tracks a line
 * and column position. read hands the decoding to the static readCodePoint and then updates lineNo
 * and colNo from the value it returns; toString and debug report that position together with the
 * wrapped stream, and close closes the wrapped stream.
 */
package com.alvefen.core.data.charreader;

import com.alvefen.core.data.ByteReader;
import com.alvefen.core.data.MutableByteArray;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Utf8CharReader
      implements CharReaderStream, Debuggable {
   private final @NonNull ByteReaderStream in;
   /**
    * lineNo starts at 1 and colNo at 0, so after the first character that is not a newline the
    * position reads 1.1.
    */
   private int lineNo = 1;
   private int colNo = 0;

   public Utf8CharReader(@NonNull ByteReaderStream in) {
      this.in = in;
   }

   /**
    * The count of leading one bits in the lead byte gives the sequence length. For example, "¥" is
    * C2 A5: size is 2, value is 0xC2 & 0x3F = 0x02, then (0x02 << 6) | (0xA5 & 0x7F) = 0xA5. The
    * result is -1 only at end of input; a truncated sequence returns the bits gathered so far.
    */
   public static int readCodePoint(@NonNull ByteReader in) throws IOException {
      var ch = in.read();
      if (ch < 0)
         return -1;

      var size = hiBitCount(ch);
      var value = (ch & (0xff >> size));
      // An ASCII byte gives size 0 and a lone continuation byte gives size 1, so neither one
      // enters the loop.
      for (int idx = 2; idx <= size; idx++) {
         var read = in.read();
         if (read < 0)
            return value;
         value = value << 6;
         value |= (read & 0b01111111);
         // A byte that turns out not to be a continuation byte has already been merged into value,
         // and it is not pushed back.
         if ((read & 0b11000000) != 0b10000000)
            return value;
      }
      return value;
   }

   /**
    * ch is expected to be a single byte (0..255), so the count stops at 8 or less because bits
    * above bit 7 are never tested.
    */
   private static int hiBitCount(int ch) {
      var count = 0;
      while ((ch & 0b10000000) == 0b10000000) {
         count++;
         ch = ch << 1;
      }
      return count;
   }

   @Override
   public int lineNo() {
      return lineNo;
   }

   @Override
   public int colNo() {
      return colNo;
   }

   @Override
   public int read() throws IOException {
      var read = readCodePoint(in);
      if (read != -1) {
         // A newline resets the column, so the next character is column 1.
         if (read == '\n') {
            lineNo++;
            colNo = 0;
         } else if (read == '\t') {
            var tabSize = tabSize();
            // A tab jumps to the next tab stop: with tabSize 4, colNo 0 gives 1 + 1*4 = 5, and
            // colNo 5 gives 1 + 2*4 = 9.
            colNo = 1 + (colNo / tabSize + 1) * tabSize;
         } else {
            colNo++;
         }
      }
      return read;
   }

   @Override
   public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
      out.printfln("$[#1]", toString());
      // The wrapped stream's details are printed indented under this reader's own line.
      if (in instanceof Debuggable debuggable) {
         try (var indent = out.start(IndentedText.format)) {
            debuggable.debug(ctx, indent, level);
         }
      }
   }

   @Override
   public @NonNull String toString() {
      return new StringHelper(getClass())
            .append("r", in.toString())
            .append("@" + lineNo + "." + colNo)
            .toString();
   }

   @Override
   public void close() throws IOException {
      in.close();
   }

   /**
    * Encodes a string that mixes ASCII, two- and three-byte characters and a surrogate pair, then
    * prints each decoded code point with its hex value; the surrogate pair comes back as one code
    * point built from four bytes.
    */
   public static void main(String[] args) {
      try (var ctx = ActorContext.toCommandLineContext();) {
         FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
         try {
            var data = new MutableByteArray(100);
            var start = "Hello¥-†\uD83C\uDC0D";
            data.write(start.getBytes(StandardCharsets.UTF_8));
            try (
                  var reader = new Utf8CharReader(data.openReader());
            ) {
               stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "expected", reader, start);
               int read;
               while ((read = reader.read()) >= 0) {
                  var entry = new StringBuilder(1)
                        .appendCodePoint(read)
                        .append(" = " + Integer.toHexString(read))
                        .toString();
                  stdout.printfln("$[#1 (sf='%-8s')(fg='green')] $[#2(fg='white')]= $[#3]", "r1", reader, entry);
               }
            }
         } catch (Exception ex) {
            stdout.printfln("$[#1]", StringUtil.toString(ex));
         }
      }
   }
}
