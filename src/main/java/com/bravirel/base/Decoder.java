/*
 * Hook that createIncomingMessage applies to incoming text whenever one is set.
 */
package com.bravirel.base;

/** Turns the text of an incoming message back into plain text. */
public interface Decoder {
    String decode(String text);
}
