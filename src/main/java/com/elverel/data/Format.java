/*
 * An enum with two constants, Text and Binary, naming a format choice.
 */
package com.elverel.data;

public enum Format {
    Text,
    Binary
}
