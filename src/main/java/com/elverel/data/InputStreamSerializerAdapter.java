package com.elverel.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Serves a stream in chunks. With convertHexString the stream holds hex text (e.g. WKB
 * as PostgreSQL returns it) and the chunks are the decoded bytes.
 */
public class InputStreamSerializerAdapter implements LargeValueSerializer {
    private final PushbackInputStream stream;
    private final boolean convertHexString;

    public InputStreamSerializerAdapter(InputStream stream, boolean convertHexString) {
        this.stream = new PushbackInputStream(stream);
        this.convertHexString = convertHexString;
    }

    @Override
    public byte[] next(int maxBytes) throws IOException {
        if (convertHexString) {
            // Two hex characters make one byte
            byte[] hex = stream.readNBytes(2 * maxBytes);
            return HexFormat.of().parseHex(new String(hex, StandardCharsets.US_ASCII));
        }
        return stream.readNBytes(maxBytes);
    }

    @Override
    public boolean hasNext() throws IOException {
        int b = stream.read();
        if (b == -1) {
            return false;
        }
        stream.unread(b);
        return true;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
