/*
 * Reads ASN.1 elements from a byte stream as identifier, length and content triples, and turns
 * each one into a Java object through a deserializer looked up by tag, leading OID or requested
 * type. A reader either owns its stream or is a child that shares its parent's stream, bounded by
 * an absolute end offset. Children are made right after an identifier is read, and closing a child
 * skips its unread content so the parent resumes just past that element. One pushed-back
 * identifier lets callers peek at the next tag. A debug walk prints the element tree with offsets,
 * and main checks key derivation and parses a sample through two routes.
 */
package com.alvefen.core.crypto.asn1;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.SaHmacDigest;
import com.alvefen.core.crypto.der.DerKeyFactory;
import com.alvefen.core.crypto.der.PassBasedKeyDerivationFunc2;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.bytereader.ByteReaderStream;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.print.text.IndentedText;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeOf;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.core.util.StringUtil;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Asn1Reader implements Closeable, Debuggable {

    @ClassType
    public static final @NonNull SimpleJavaType<Asn1Reader> type =
            SimpleJavaType.builder(CryptoTypes.catalog.typeSystem(), Asn1Reader.class).register();
    static { CryptoTypes.catalog.builder().contains(type).register(); }


    /**
     * Shared with every child reader made by childReader, so all of them advance one position.
     */
    final @NonNull ByteReaderStream reader;
    private final @NonNull MultiPartName name;
    /**
     * Absolute stream offset where this reader's content ends, or Long.MAX_VALUE when the reader
     * is unbounded.
     */
    private final long endPos;
    /**
     * Set only on readers returned by childReader, and decides whether close skips ahead or closes
     * the stream.
     */
    private boolean sharesStream;

    public Asn1Reader(@NonNull ByteArray data) throws IOException {
        // Bounds the reader by the array length, so lengths that run past the data are rejected by
        // readLength.
        this(data.openReader(), new MultiPartName("pem"), data.length());
    }

    public Asn1Reader(@NonNull ByteReaderStream reader, @NonNull MultiPartName name, long length) throws IOException {
        this.name = name;
        this.reader = reader;
        // Long.MAX_VALUE means unbounded; otherwise the end is relative to the current offset, for
        // example offset 10 and length 5 give endPos 15.
        if (length < Long.MAX_VALUE)
            this.endPos = reader.getOffset() + length;
        else
            this.endPos = Long.MAX_VALUE;
    }

    /**
     * Reads only the first top-level element and converts it to the requested type; an empty input
     * throws EOFException.
     */
    public static <T> @NonNull T parseAsn1(@NonNull ActorContext ctx, @NonNull ByteArray data, @NonNull Type<T> type) throws IOException {
        try (Asn1Reader r = new Asn1Reader(data)) {
            @Nullable T value = r.tryDoReadObject(ctx, type);
            if (value == null)
                throw new EOFException();
            return value;
        }
    }

    public @NonNull ByteArray readRemaining() throws IOException {
        long remaining = remaining();
        // A negative result only comes from an unbounded reader, which reads to the end of the
        // stream; a bounded reader reads exactly up to endPos.
        if (remaining < 0)
            return reader.readRawByteArrayFully();
        else
            return reader.readRawByteArrayFully((int)remaining);
    }

    private boolean hasRemaining() {
        // Returns false for an unbounded reader as well as at or past endPos.
        return endPos != Long.MAX_VALUE && endPos > reader.getOffset();
    }

    public void pushBack(@NonNull Asn1ITag id) {
        // Only one identifier is held; a second pushBack before the next read replaces the first.
        nextIdentifier = id;
    }

    public @NonNull Asn1ITag readId() throws IOException {
        @Nullable Asn1ITag tag = tryReadId();
        if (tag != null)
            return tag;
        throw new EOFException();
    }

    public @Nullable Asn1ITag tryReadId() throws IOException {
        // A pushed-back identifier is returned before any bounds check or stream read.
        @Nullable Asn1ITag nextId = nextIdentifier;
        if (nextId != null) {
            nextIdentifier = null;
            return nextId;
        }

        if (!hasRemaining())
            return null;
        int v = reader.read();
        if (v < 0)
            return null;
        // The top two bits give the class, and the 0x20 bit sets the boolean; for example 0x30
        // gives class 0, that bit set and tag number 16.
        int berClass = v >>> 6;
        boolean primitiveEncoding = (v & 0x20) != 0;
        long tagNumber;
        if ((v & 0x1f) != 0x1f)
            tagNumber = v & 0x1f;
        else {
            // High tag number form: base-128 digits follow, 0x80 marks continuation
            tagNumber = 0;
            // Each byte adds seven bits, most significant first, for example 0x1f 0x81 0x05 gives
            // (1 << 7) | 5 = 133.
            do {
                v = reader.readFully();
                tagNumber <<= 7;
                tagNumber |= (v & 0x7f);
            } while ((v &0x80) != 0);
        }

        return new Asn1ITag(berClass, primitiveEncoding, tagNumber);
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(getClass())
                .append(name.fullName())
                .append("pos", reader.getOffset())
                .append("reader", reader)
                .append("remaining", remaining()).toString();
    }

    public void skipToEnd() throws IOException {
        // Does nothing for an unbounded reader or when the position is already at or past endPos.
        if (endPos != Long.MAX_VALUE) {
            long remaining = endPos - reader.getOffset();
            if (remaining > 0)
                reader.skipFully(remaining);
        }
    }

    public @NonNull ByteArray readSizedByteArray() throws IOException {
        long length = readLength();
        // readFully takes an int, so larger lengths are rejected here instead of being truncated
        // by the cast.
        if (length > Integer.MAX_VALUE)
            throw new IOException("Length " + length + " too large at " + reader.getOffset());
        return readFully((int) length);
    }

    public @NonNull ByteArray readFully(int length) throws IOException {
        if (length < 0)
            throw new IOException("Invalid length " + length + " at " + reader.getOffset());
        // Checks the bytes left before endPos so a read never crosses into the parent's following
        // elements.
        if (endPos- reader.getOffset() >= length)
            return reader.readRawByteArrayFully(length);
        else
            throw new EOFException("Cannot read " + length + " bytes from " + reader + " with endPos = " + endPos);
    }

    /**
     * Expects the identifier to be consumed already; the child starts at the content and must be
     * closed so the parent moves past any unread content.
     */
    public @NonNull Asn1Reader childReader() throws IOException {
        long length = readLength();
        Asn1Reader child = new Asn1Reader(reader, name.append("child"), length);
        child.sharesStream = true;
        return child;
    }

    public @NonNull Asn1Reader getChildSeqReader() throws IOException {
        @Nullable Asn1Reader child = tryGetChildSeqReader();
        if (child != null)
            return child;
        throw new EOFException();

    }

    public @Nullable Asn1Reader tryGetChildSeqReader() throws IOException {
        @Nullable Asn1ITag tag = tryReadId();
        if (tag == null)
            return null;
        // Compares only tag numbers, not class; any other tag throws with the identifier already
        // consumed.
        if (Asn1Sequence.genericType.tag() == tag.tag())
            return childReader();
        throw new IOException("Expecting Asn.1 Sequence, not " + tag);
    }

    public long readLength() throws IOException {
        // Reads from the stream directly, so it must follow a real identifier read, not a
        // pushed-back one.
        int value = reader.readFully();
        long length;
        // Short form: a byte below 0x80 is the length itself, such as 0x2b meaning 43. Long form:
        // the low seven bits count the length bytes that follow, so 0x82 0x05 0x2b gives 0x052b,
        // which is 1323.
        if ((value & 0x80) == 0)
            length = value;
        else {
            @NonNull ByteArray data = reader.readFully(value & 0x7f);
            length = data.asUnsigned();
        }
        long remaining = remaining();
        // remaining is -1 for an unbounded reader, which skips the upper-bound check but still
        // rejects negatives.
        if (length < 0 || (remaining >= 0 && length > remaining))
            throw new IOException("Invalid length " + length + " at " + reader.getOffset() + " with endPos = " + endPos);
        return length;
    }

    private long remaining() {
        if (endPos != Long.MAX_VALUE)
            return Math.max(endPos - reader.getOffset(), 0);
        else
            return -1;
    }

    public @NonNull Object readObject(@NonNull ActorContext ctx) throws IOException {
        @Nullable Object value = tryReadObject(ctx);
        if (value != null)
            return value;
        throw new EOFException();
    }

    public <T> @NonNull T readObject(@NonNull ActorContext ctx, @NonNull Type<? extends T> type) throws IOException {
        @NonNull Object obj = readObject(ctx);
        return type.convert(ctx, obj);
    }

    /**
     * The default is used only when no element is left; conversion failures still propagate.
     */
    public <T> @NonNull T readObject(@NonNull ActorContext ctx, @NonNull Type<? extends T> type, @NonNull T defaultValue) throws IOException {
        @Nullable T obj = tryReadObject(ctx, type);
        if (obj != null)
            return obj;
        return defaultValue;
    }

    public <T> @Nullable T tryReadObject(@NonNull ActorContext ctx, @NonNull Type<? extends T> type) throws IOException {
        @Nullable Object value = tryReadObject(ctx);
        if (value != null)
            return type.convert(ctx, value);
        return null;
    }

    /**
     * Sequences are read through a child so the deserializer sees only that sequence's content,
     * and try-with-resources moves this reader to the sequence end however much was consumed. An
     * empty sequence becomes an empty list. A leading OID is consumed and selects the
     * deserializer; otherwise the first identifier is pushed back and the outer tag selects it,
     * with a generic Asn1Sequence as fallback.
     */
    public @Nullable Object tryReadObject(@NonNull ActorContext ctx) throws IOException {
        @Nullable Asn1ITag tag = tryReadId();
        if (tag == null)
            return null;
        @NonNull Asn1Type<?> asn1Type = Asn1Type.typeForTag(tag);
        if (Asn1Sequence.genericType.tag() == tag.tag()) {
            try (Asn1Reader childReader = childReader()) {
                @Nullable Asn1ITag nextId = childReader.tryReadId();
                if (nextId == null)
                    return Collections.emptyList();
                if (Asn1OidWrapper.type.tag() == (int) nextId.tag()) {
                    @NonNull Oid oid = new Asn1OidWrapper(nextId, childReader).oid();
                    @Nullable Asn1Deserializer deserializer = Asn1Deserializer.type.tryConvert(ctx, oid);
                    if (deserializer != null)
                        return deserializer.parse(ctx, tag, childReader);
                    return new Asn1Sequence(ctx, tag, childReader, oid);
                } else {
                    childReader.pushBack(nextId);
                    @Nullable Asn1Deserializer deserializer = Asn1Deserializer.type.tryConvert(ctx, tag);
                    if (deserializer != null)
                        return deserializer.parse(ctx, tag, childReader);
                    return new Asn1Sequence(ctx, tag, childReader, null);
                }
            }
        }

        // Non-sequence elements are parsed from this reader, so the deserializer reads the length
        // and content itself.
        @NonNull Asn1Deserializer deserializer = Asn1Deserializer.type.convert(ctx, asn1Type);
        return deserializer.parse(ctx, tag, this);
    }

    /**
     * Follows the same path as tryReadObject, but tries a deserializer for the requested type
     * before the tag lookup and converts every result to that type.
     */
    private <T> @Nullable T tryDoReadObject(@NonNull ActorContext ctx, @NonNull Type<T> type) throws IOException {
        @Nullable Asn1ITag tag = tryReadId();
        if (tag == null)
            return null;
        @NonNull Asn1Type<?> asn1Type = Asn1Type.typeForTag(tag);
        if (Asn1Sequence.genericType.tag() == tag.tag()) {
            try (Asn1Reader childReader = childReader()) {
                @Nullable Asn1ITag nextId = childReader.tryReadId();
                if (nextId == null)
                    return type.convert(ctx, Collections.emptyList());
                if (Asn1OidWrapper.type.tag() == (int) nextId.tag()) {
                    @NonNull Oid oid = new Asn1OidWrapper(nextId, childReader).oid();
                    @Nullable Asn1Deserializer deserializer = Asn1Deserializer.type.tryConvert(ctx, oid);
                    if (deserializer != null)
                        return type.convert(ctx, deserializer.parse(ctx, tag, childReader));
                    return type.convert(ctx, new Asn1Sequence(ctx, tag, childReader, oid));
                } else {
                    childReader.pushBack(nextId);
                    // Because this runs first, a deserializer registered for the requested type
                    // wins over one registered for the sequence tag.
                    @Nullable Asn1Deserializer typeDeserializer = Asn1Deserializer.type.tryConvert(ctx, TypeOf.type(type));
                    if (typeDeserializer != null)
                        return type.convert(ctx, typeDeserializer.parse(ctx, tag, childReader));
                    @Nullable Asn1Deserializer deserializer = Asn1Deserializer.type.tryConvert(ctx, tag);
                    if (deserializer != null)
                        return type.convert(ctx, deserializer.parse(ctx, tag, childReader));
                    return type.convert(ctx, new Asn1Sequence(ctx, tag, childReader, null));
                }
            }
        }

        @Nullable Asn1Deserializer deserializer = Asn1Deserializer.type.convert(ctx, asn1Type);
        return type.convert(ctx, deserializer.parse(ctx, tag, this));
    }

    /**
     * Set by pushBack and cleared as soon as tryReadId returns it.
     */
    private @Nullable Asn1ITag nextIdentifier;

    /**
     * Consumes every element up to this reader's end, so the same reader cannot be parsed
     * afterwards. Each line shows the identifier's offset as four hex digits and the tag. Tag 16
     * recurses with indentation, 6 prints an OID, and 2 prints a big integer; all others print raw
     * hex. The first IOException is printed in red and ends the walk.
     */
    @Override
    public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
        try {
            long pos = reader.getOffset();
            // pos is taken after each element so it marks where the next identifier starts.
            for ( @Nullable Asn1ITag tag; (tag = tryReadId()) != null; pos = reader.getOffset()) {
                switch ((int) tag.tag()) {
                    case 16: {
                        out.printfln("$[#1(fg=blue)(sf='%04x: ')]$[#2(fg=yellow)] Sequence", pos, tag);
                        try (FormattedText.FormattedTextWriter cout = out.start(IndentedText.format)) {
                            // Closing the child moves this reader past the whole sequence before
                            // the next identifier is read.
                            try (Asn1Reader r = childReader()) {
                                r.debug(ctx, cout, level);
                            }
                        }
                        break;
                    }
                    case 6: {
                        // The wrapper reads the OID's length and content from this reader, as in
                        // tryReadObject.
                        out.printfln("$[#1(fg=blue)(sf='%04x: ')]$[#2(fg=yellow)] OID =  $[#3]", pos, tag, new Asn1OidWrapper(tag, this).toDebugString(ctx));
                        break;
                    }
                    case 5: {
                        ByteArray data = readSizedByteArray();
                        out.printfln("$[#1(fg=blue)(sf='%04x: ')]$[#2(fg=yellow)] Null =  $[#3]", pos, tag, data.toHexString(false));
                        break;
                    }
                    case 4: {
                        ByteArray data = readSizedByteArray();
                        out.printfln("$[#1(fg=blue)(sf='%04x:')]$[#2(fg=yellow)] Data = $[#3]", pos, tag, data.toHexString(false));
                        break;
                    }
                    case 2: {
                        ByteArray data = readSizedByteArray();
                        out.printfln("$[#1(fg=blue)(sf='%04x: ')]$[#2(fg=yellow)] Int = $[#3]", pos, tag, data.asBigInteger());
                        break;
                    }
                    default: {
                        ByteArray data = readSizedByteArray();
                        out.printfln("$[#1(fg=blue)(sf='%04x: ')]$[#2(fg=yellow)] Data = $[#3]", pos, tag, data.toHexString(false));
                        break;
                    }
                }
            }
        } catch (IOException e) {
            out.printfln("$[#1 (fg=red)]", StringUtil.toString(e));
        }
    }

    @Override
    public void close() throws IOException {
        // A child skips to its end so the parent resumes after the element; only an owning reader
        // closes the shared stream.
        if (sharesStream)
            skipToEnd();
        else
            reader.close();
    }

    /**
     * Checks PassBasedKeyDerivationFunc2 output against a fixed expected value, loads an RSA key
     * from a local PEM file, prints the sample's structure, then parses it and compares the keys
     * from both routes with the loaded one. Any failure, including a mismatch thrown as
     * IllegalStateException, is printed as a stack trace.
     */
    public static void main(String[] parms) {
        @NonNull ByteArray data = ByteArray.parseHexString("3082052b305506092a864886f70d01050d3048302706092a864886f70d01050c301a04146beeb19e7b7a4e90cb300fbd8a4ddafaf8f092f302020800301d060960864801650304012a04105a9daad8772687db1d04b3276ba7680d048204d09e0b8ecccdab13461b4dda6302161cb918b289b35100c2eed8cd083aec9202b34c0ef624dca2b7bdbb628cb1d863cb1fbad8d112d4a36b93fcbf584e27e4028c806a5499b381134a69a7df7f16e9f8671d67a12492c9c0378d0a655b1aae5699119b1eea423cd1fcfc4bdb7b0686a96e52f922de96c96ba1af6865e822a858066e3fd079ab629eccd1446ab34784f118d97928d6dd83f81a834b939aa88c74d2274a7483858e009abf04e34e5b608014aae9ab00e209cbc6a442084f758e73b4748f0cdae1e3831efeb8793c53b195a9cc421aeee0caded6aca9f2c8b3aedab7084e41b0a5063cabfe28f624eabdd292365439f8b3cff3872cb97e8951a9d6b9c54a84b61edeadf70b7c0ad58d5ecfbd6b4b4855a7d42d17e76d3642e9b0263b88545b22dc209712311b7a5b3077cc76a9ffd1fbac7f08f9cacbe1fe0aeb01dd8f02a7eba9d2099779189f0bc964e2055ee7dedab1f66eaac733338c8c60815ec48eb6aede9922bbb07ea48ce675007ef1b4bbe22185b9393715c512f744f7ea716209a8afaa3c64d283e84ba744d95c73680ebadc797096559c55100a975105ba968b17ad68ddf3d4e6c248800069c0c7bff72d8843991d584d40c6fba349954de5f56de950e01418fa7b580851380b02cfcee11dab25d6cd06bb3c020a49b573b4c17435e14aa96ef7de6a2e84a0178ebc4d5f6cabf2d794affa8bf1fe444d8a1e49c806f3bc0aa1960488df07581ae7103faf96d3b8c7bb8f23af3a04e9bda7123b514fb113f9770610ae688b9562b1f043f80a868872ea479666860bd58a032ca1fdfd18c5fb0633a77570a89ec9649db8e2dcb7b0bcc3ea23e4eddb3ca5e1ad3244d4fa9b13b467593c973a3d6bc822f1f846bef6de58bc000e5ff4c90da89cafaec333db1bbae48ee349fa525f2e8bbbe81d49086ff8555e6a4f6031e39d3afce8f4baa5c6e9c1d0cd2af077e0aadcafd30703228e9d78c0aa943670a708d1f9d1321affbd488f5aa5f539c790464ee1d9498a74fb6715e37503f037906c2c9b9d0b4ffbf3e689e24d94f6d7ae12ee258569d6a3b8af25f2c68278d5c4e3a9685cb9240fe2d881b54a864c5bd98c74c6639ed1b1d5f6f0866a1cd06da693c93d6a83f3c2fb2f8b04e18347dfe984bd08d3cd6cf0ff1a6e4220e9ad1839224bd7bb9221374c4203125eb3d274199db54dcdaf7bd92d3efa66d4d670e69d3f406246c1317e9c6170ede4a6e82987dc5c85b31a0aaffd6032d592399039df82c74327d6b8a9f0a3940f8b520fdd542dcfd607a6b14e6f80d2ace6d20028b5b4151e1cdf4d51e344695ab06a8e5bc2d1e6cd3467951c60b637fb9209bc01120bc94e001758a09a494a572d9048d085bdf2a3656b101a77873a62e24b93aabad7ba69c66099c30f57a42c47fe7b1d500427481b06ff7ee4f6ff049ef533d0f391584abb89256f3f8e991b34fe13ea2038caa3e7fc36aef625154e66bf6e6ce1b3597fdd0516635b148615ebb9cf570513cb78d2ac209ef44d2ae899a5f86e79214b6b9cfa5d1d97009c23af3122f8e6c9f14f39b19a3051e700d69c8d6604f94de66f0f7cf03c844b9555834191e666c0f46f5e72fc013d3251f6f1ae5f6cb3dc9cf4e6585330ce4281791ec7be797cd1add37b065120f9744409aafad85cbdbed677a9f9e4e52a4dd99b9a633cc2c99c1aaa59cb4af158768eb5dfbf6bc79b12d7e84f610b5e7e19723307d1c90579");
        try (ActorContext ctx = ActorContext.toCommandLineContext()) {
            FormattedText.@NonNull FormattedTextWriter stdout = ctx.stdout();
            ByteArray testSalt = ByteArray.parseHexString("A009C1A485912C6AE630D3E744240B04");
            PassBasedKeyDerivationFunc2 pAlg = new PassBasedKeyDerivationFunc2(testSalt, 1000, SaHmacDigest.CommonHmac.hmacSha1);
            ByteArray testActual = pAlg.process(ctx, "plnlrtfpijpuhqylxbgqiiyipieyxvfsavzgxbbcfusqkozwpngsyejqlmjsytrmd", 128);
            ByteArray testExpected = ByteArray.parseHexString("17eb4014c8c461c300e9b61518b9a18b");
            if (!testExpected.equals(testActual))
                throw new IllegalStateException();
            String rawDecPem = new String(Files.readAllBytes(new File("/Users/exampleuser/tmp/decrypted_key.pkcs8").toPath()));
            RSAPrivateKey expPk = CryptoTypes.rsaPrivateKey.convert(ctx, CryptoTypes.pem, rawDecPem);
            // A separate reader is used because debug consumes everything it walks.
            try (Asn1Reader r = new Asn1Reader(data)) {
                r.debug(ctx, stdout, Level.INFO);
            }

            @NonNull  Asn1Sequence seq = parseAsn1(ctx, data, Asn1Sequence.genericType);

            // One route goes through DerKeyFactory and a cast, the other converts straight to
            // RSAPrivateCrtKey; both must equal the key loaded from the file.
            @NonNull DerKeyFactory keyFactory = seq.chain(ctx, "FluffyPuppy", DerKeyFactory.type);
            @NonNull RSAPrivateCrtKey privKey = (RSAPrivateCrtKey)keyFactory.key();
            @NonNull RSAPrivateCrtKey privKeyDirect = seq.chain(ctx, "FluffyPuppy", CryptoTypes.rsaPrivateCrtKey);
            if (!privKey.equals(expPk))
                throw new IllegalStateException();
            if (!privKeyDirect.equals(privKey))
                throw new IllegalStateException();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
