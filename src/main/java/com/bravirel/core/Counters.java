/*
 * A single public static int, db, that any class can change without locking.
 */
package com.bravirel.core;

/** Shared counters of the client classes. */
public class Counters {
    public static int db;
}
