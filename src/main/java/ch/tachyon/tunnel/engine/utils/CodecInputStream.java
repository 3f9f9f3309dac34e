/*
 * Re-encodes a byte stream on the fly: the source is decoded with the source charset, and read()
 * hands out the same text encoded in the destination charset, one byte at a time. Up to 1024 chars
 * are decoded at once and encoded into a shared byte buffer. Those bytes are served until used up,
 * and then the next chunk is fetched.
 */
package ch.tachyon.tunnel.engine.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class CodecInputStream extends InputStream {

    private static final int BUFFER_SIZE = 1024;
    private final String dstCharset;
    private final Reader reader;

    private byte[] buffer;
    private int available;
    private int index;
    // One encoder for the whole stream, so that a byte-order mark is written once and a pair of
    // surrogates split between two chunks is kept whole
    private final ByteArrayOutputStream output = new ByteArrayOutputStream(BUFFER_SIZE);
    private Writer writer;

    /**
     * An unknown source charset fails here as a RuntimeException. An unknown destination charset
     * fails only on the first read that has chars to encode.
     */
    public CodecInputStream(InputStream source, String srcCharset, String dstCharset) {
        this.dstCharset = dstCharset;

        try {
            reader = new InputStreamReader(source, srcCharset);
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int read() throws IOException {

        if (index >= available) {
            char[] chars = new char[BUFFER_SIZE];
            int amount = reader.read(chars);

            if (amount > 0) {
                // The byte buffer is cleared before each chunk, so buffer holds only this chunk's
                // bytes, while the writer keeps its encoder state across chunks.
                output.reset();
                if (writer == null) {
                    writer = new OutputStreamWriter(output, dstCharset);
                }
                writer.write(chars, 0, amount);
                writer.flush();

                available = output.size();
                buffer = output.toByteArray();
                index = 0;
            }
        }

        // Reached when the reader gave no chars after the old chunk was used up, so end of stream
        // is reported.
        if (index >= available) {
            return -1;
        }

        // Masking moves the signed byte into the 0..255 range read() must return, e.g. (byte) -1
        // gives 255 rather than the end-of-stream value.
        return buffer[index++] & 0xFF;
    }

    @Override
    public void close() throws IOException {
        // Closes the source stream too
        reader.close();
    }
}
