package com.elverel.jdbc;

// SKELETON: to be replaced by the real implementation
public class StubDriver {
    public static void register() {
    }
}
