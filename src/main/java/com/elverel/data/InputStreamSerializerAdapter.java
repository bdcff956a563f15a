package com.elverel.data;

// SKELETON: to be replaced by the real implementation
import java.io.InputStream;

public class InputStreamSerializerAdapter implements LargeValueSerializer {
    public InputStreamSerializerAdapter(InputStream stream, boolean convertHexString) {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] next(int maxBytes) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean hasNext() throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public void close() throws Exception {
    }
}
