/*
 * Hook that encodeText applies to outgoing text whenever one is set.
 */
package com.bravirel.base;

/** Turns the text of an outgoing message into what the network carries. */
public interface Encoder {
    String encode(String text);
}
