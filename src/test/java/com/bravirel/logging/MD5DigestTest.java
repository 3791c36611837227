/*
 * Checks MD5Digest against known MD5 values: the digest of no input, of "abc", and of a longer
 * text given either as one byte array or as three string updates of uneven length that split it at
 * different points within MD5's 64-byte blocks. The expected value for the long text is computed
 * with the JDK's MessageDigest and formatted with HexFormat, so hexDigest must give lowercase hex.
 */
package com.bravirel.logging;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;

public class MD5DigestTest
{
  @Test
  public void hexDigestOfStringsIsTheKnownMd5()
  {
    // The first value is MD5 of no input and the second MD5 of "abc".
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", new MD5Digest().hexDigest());
    MD5Digest d = new MD5Digest();
    d.update("abc");
    assertEquals("900150983cd24fb0d6963f7d28e17f72", d.hexDigest());
  }

  @Test
  public void longTextAsBytesOrInSeveralUpdatesGivesItsMd5() throws Exception
  {
    // The 45-character phrase repeated five times is 225 ASCII bytes, which spans four 64-byte
    // blocks once padded.
    String text = "The quick brown fox jumps over the lazy dog; ".repeat(5);
    byte[] bytes = text.getBytes();
    String expected = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    MD5Digest whole = new MD5Digest();
    whole.update(bytes);
    assertEquals(expected, whole.hexDigest());
    // a partial block, one that fills the buffered block, then several whole blocks and a tail
    MD5Digest parts = new MD5Digest();
    parts.update(text.substring(0, 10));
    // After the second update 100 bytes have been given, one full 64-byte block plus 36 bytes left
    // over.
    parts.update(text.substring(10, 100));
    parts.update(text.substring(100));
    assertEquals(expected, parts.hexDigest());
  }
}
