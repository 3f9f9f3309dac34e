/*
 * Checks that a stream decoding UTF-8 and re-encoding as UTF-16 gives, for a 3000-character input,
 * the same bytes the standard charset produces for the whole text.
 */
package ch.tachyon.tunnel.engine.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodecInputStreamTest {

    @Test
    void textOfSeveralChunksIsReencodedWhole() throws Exception {
        // Java's UTF_16 encoder writes its byte order mark once at the start, so the comparison
        // only matches if the mark appears exactly once in the output.
        String text = "a".repeat(3000);
        CodecInputStream codec = new CodecInputStream(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", "UTF-16");
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_16), codec.readAllBytes());
    }
}
