package com.elverel.data;

// SKELETON: to be replaced by the real implementation
public class LargeValueSerializerFactory {
    public static LargeValueSerializer newInstance(Object value) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
