/*
 * Mutable digest state kept in package fields; the copy constructor clones each array, so the copy
 * and the original can be updated independently.
 */
package com.bravirel.logging;

/** The running state of an MD5 digest: the four chaining words, the bit count and the pending block. */
public class DigestState
{
  int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
  int[] count = new int[2];
  byte[] buffer = new byte[64];

  public DigestState()
  {
  }

  public DigestState(DigestState from)
  {
    state = from.state.clone();
    count = from.count.clone();
    buffer = from.buffer.clone();
  }
}
