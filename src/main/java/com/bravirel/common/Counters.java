/*
 * A single public static int that any class can change, with no locking around updates.
 */
package com.bravirel.common;

/** Shared counters of the logging classes. */
public class Counters {
    public static int counter;
}
