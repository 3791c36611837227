/*
 * Computes MD5 digests incrementally. Each update feeds bytes into a DigestState, which keeps a
 * 64-bit bit count and a partial 64-byte block and runs transform on each full block. digest pads
 * a copy of the current state with 0x80, zeros and the little-endian bit length, then caches that
 * finished copy until the next update or reset. hexDigest renders the 16-byte result as lowercase
 * hex.
 */
package com.bravirel.logging;

import com.bravirel.common.Counters;

public class MD5Digest
{
  /**
   * current takes all input; result holds the finished copy, and the state-level update clears it.
   */
  DigestState current;
  DigestState result;
  /**
   * The padding block is 0x80 followed by 63 zero bytes.
   */
  static byte[] padding;

  public synchronized void reset()
  {
    this.current = new DigestState();
    this.result = null;
  }

  public MD5Digest()
  {
    reset();
  }

  /**
   * This hashes the bytes of source.toString() in the platform default charset; a null source
   * throws.
   */
  public MD5Digest(Object source)
  {
    this();
    update(source.toString());
  }

  private int rotateLeft(int value, int bits)
  {
    return value << bits | value >>> 32 - bits;
  }

  private int add(int first, int second)
  {
    // This widens to unsigned long and masks back to 32 bits, which matches wrapping int addition:
    // 0xFFFFFFFF + 1 gives 0.
    return (int)((first & 0xFFFFFFFFL) + (second & 0xFFFFFFFFL) & 0xFFFFFFFFL);
  }

  private int addThree(int first, int second, int third)
  {
    return add(add(first, second), third);
  }

  private int addFour(int first, int second, int third, int fourth)
  {
    return add(addThree(first, second, third), fourth);
  }

  /**
   * XOR with 0xFFFFFFFF is bitwise NOT, so this mixes (x & y) | (~x & z).
   */
  private int stepF(int w, int x, int y, int z, int word, int shift, int constant)
  {
    w = addFour(w, x & y | (x ^ 0xFFFFFFFF) & z, word, constant);
    w = rotateLeft(w, shift);
    return add(w, x);
  }

  /**
   * This mixes (x & z) | (y & ~z).
   */
  private int stepG(int w, int x, int y, int z, int word, int shift, int constant)
  {
    w = addFour(w, x & z | y & (z ^ 0xFFFFFFFF), word, constant);
    w = rotateLeft(w, shift);
    return add(w, x);
  }

  private int stepH(int w, int x, int y, int z, int word, int shift, int constant)
  {
    w = addFour(w, x ^ y ^ z, word, constant);
    w = rotateLeft(w, shift);
    return add(w, x);
  }

  /**
   * Because ^ binds tighter than |, this is y ^ (x | ~z).
   */
  private int stepI(int w, int x, int y, int z, int word, int shift, int constant)
  {
    w = addFour(w, y ^ (x | z ^ 0xFFFFFFFF), word, constant);
    w = rotateLeft(w, shift);
    return add(w, x);
  }

  /**
   * This reads length bytes from offset in groups of four, little-endian: bytes 01 02 03 04 become
   * 0x04030201. With length 64 it fills all 16 words.
   */
  private int[] toWords(byte[] bytes, int length, int offset)
  {
    int[] words = new int[16];
    int i = 0; int j = 0;
    while (i < length)
    {
      words[j] = (bytes[(i + offset)] & 0xFF | (bytes[(1 + i + offset)] & 0xFF) << 8 | (bytes[(2 + i + offset)] & 0xFF) << 16 | (bytes[(3 + i + offset)] & 0xFF) << 24);
      j++;
      i += 4;
      if (JidUtils.flag != 0) break;
    }
    return words;
  }

  /**
   * Four rounds of 16 steps rotate the roles of the four registers, each step with its own word
   * index, shift and constant. The results are added back into state with wrapping int addition.
   */
  private void transform(DigestState state, byte[] block, int offset)
  {
    int i = state.state[0];
    int j = state.state[1];
    int k = state.state[2];
    int m = state.state[3];

    int[] words = toWords(block, 64, offset);

    i = stepF(i, j, k, m, words[0], 7, -680876936);
    m = stepF(m, i, j, k, words[1], 12, -389564586);
    k = stepF(k, m, i, j, words[2], 17, 606105819);
    j = stepF(j, k, m, i, words[3], 22, -1044525330);
    i = stepF(i, j, k, m, words[4], 7, -176418897);
    m = stepF(m, i, j, k, words[5], 12, 1200080426);
    k = stepF(k, m, i, j, words[6], 17, -1473231341);
    j = stepF(j, k, m, i, words[7], 22, -45705983);
    i = stepF(i, j, k, m, words[8], 7, 1770035416);
    m = stepF(m, i, j, k, words[9], 12, -1958414417);
    k = stepF(k, m, i, j, words[10], 17, -42063);
    j = stepF(j, k, m, i, words[11], 22, -1990404162);
    i = stepF(i, j, k, m, words[12], 7, 1804603682);
    m = stepF(m, i, j, k, words[13], 12, -40341101);
    k = stepF(k, m, i, j, words[14], 17, -1502002290);
    j = stepF(j, k, m, i, words[15], 22, 1236535329);
    i = stepG(i, j, k, m, words[1], 5, -165796510);
    m = stepG(m, i, j, k, words[6], 9, -1069501632);
    k = stepG(k, m, i, j, words[11], 14, 643717713);
    j = stepG(j, k, m, i, words[0], 20, -373897302);
    i = stepG(i, j, k, m, words[5], 5, -701558691);
    m = stepG(m, i, j, k, words[10], 9, 38016083);
    k = stepG(k, m, i, j, words[15], 14, -660478335);
    j = stepG(j, k, m, i, words[4], 20, -405537848);
    i = stepG(i, j, k, m, words[9], 5, 568446438);
    m = stepG(m, i, j, k, words[14], 9, -1019803690);
    k = stepG(k, m, i, j, words[3], 14, -187363961);
    j = stepG(j, k, m, i, words[8], 20, 1163531501);
    i = stepG(i, j, k, m, words[13], 5, -1444681467);
    m = stepG(m, i, j, k, words[2], 9, -51403784);
    k = stepG(k, m, i, j, words[7], 14, 1735328473);
    j = stepG(j, k, m, i, words[12], 20, -1926607734);
    i = stepH(i, j, k, m, words[5], 4, -378558);
    m = stepH(m, i, j, k, words[8], 11, -2022574463);
    k = stepH(k, m, i, j, words[11], 16, 1839030562);
    j = stepH(j, k, m, i, words[14], 23, -35309556);
    i = stepH(i, j, k, m, words[1], 4, -1530992060);
    m = stepH(m, i, j, k, words[4], 11, 1272893353);
    k = stepH(k, m, i, j, words[7], 16, -155497632);
    j = stepH(j, k, m, i, words[10], 23, -1094730640);
    i = stepH(i, j, k, m, words[13], 4, 681279174);
    m = stepH(m, i, j, k, words[0], 11, -358537222);
    k = stepH(k, m, i, j, words[3], 16, -722521979);
    j = stepH(j, k, m, i, words[6], 23, 76029189);
    i = stepH(i, j, k, m, words[9], 4, -640364487);
    m = stepH(m, i, j, k, words[12], 11, -421815835);
    k = stepH(k, m, i, j, words[15], 16, 530742520);
    j = stepH(j, k, m, i, words[2], 23, -995338651);
    i = stepI(i, j, k, m, words[0], 6, -198630844);
    m = stepI(m, i, j, k, words[7], 10, 1126891415);
    k = stepI(k, m, i, j, words[14], 15, -1416354905);
    j = stepI(j, k, m, i, words[5], 21, -57434055);
    i = stepI(i, j, k, m, words[12], 6, 1700485571);
    m = stepI(m, i, j, k, words[3], 10, -1894986606);
    k = stepI(k, m, i, j, words[10], 15, -1051523);
    j = stepI(j, k, m, i, words[1], 21, -2054922799);
    i = stepI(i, j, k, m, words[8], 6, 1873313359);
    m = stepI(m, i, j, k, words[15], 10, -30611744);
    k = stepI(k, m, i, j, words[6], 15, -1560198380);
    j = stepI(j, k, m, i, words[13], 21, 1309151649);
    i = stepI(i, j, k, m, words[4], 6, -145523070);
    m = stepI(m, i, j, k, words[11], 10, -1120210379);
    k = stepI(k, m, i, j, words[2], 15, 718787259);
    j = stepI(j, k, m, i, words[9], 21, -343485551);

    state.state[0] += i;
    state.state[1] += j;
    state.state[2] += k;
    state.state[3] += m;
  }

  /**
   * j is the number of bytes already buffered, the bit count divided by 8, mod 64. For example,
   * with 10 buffered and 60 new bytes, m is 54: the buffer fills and is transformed, the
   * full-block loop does not run because 54+63 is not below 60, and the last 6 bytes go to
   * buffer[0..5].
   */
  public void update(DigestState state, byte[] bytes, int offset, int length)
  {
    int flag = JidUtils.flag;

    this.result = null;
    // This clamps length when the stated range runs past the array.
    if (length - offset > bytes.length)
      length = bytes.length - offset;
    int k = 0;
    int j = state.count[0] >>> 3 & 0x3F;

    // bit count, kept as two 32-bit halves
    if ((state.count[0] += length << 3) < length << 3)
      state.count[1] += 1;

    state.count[1] += (length >>> 29);
    int m = 64 - j;

    if (length >= m)
    {
      int n = 0;
      while (n < m)
      {
        state.buffer[(n + j)] = bytes[(n + offset)];
        n++;
        if (flag != 0)
        {
          Counters.counter++;
          break;
        }
      }
      transform(state, state.buffer, 0);
      k = m;

      // Whole 64-byte blocks are hashed straight from the caller's array without copying.
      while (k + 63 < length)
      {
        transform(state, bytes, offset + k);
        k += 64;
        if (flag != 0)
          break;
      }
      j = 0;
      if (flag != 0)
        k = 0;
    }
    if (k < length)
    {
      int n = k;
      while (true)
      {
        // Leftover bytes go into the buffer starting at j, which is 0 after a transform.
        state.buffer[(j + k - n)] = bytes[(offset + k)];
        k++;
        if (flag != 0)
          break;
        if (k >= length)
          break;
      }
    }
  }

  public void update(byte[] bytes, int offset, int length)
  {
    update(this.current, bytes, offset, length);
  }

  public void update(byte[] bytes, int length)
  {
    update(this.current, bytes, 0, length);
  }

  public void update(byte[] bytes)
  {
    update(bytes, 0, bytes.length);
  }

  public void update(byte value)
  {
    byte[] single = { value };
    update(single, 1);
  }

  /**
   * This uses the platform default charset, so the same text can hash differently on different
   * platforms.
   */
  public void update(String text)
  {
    byte[] bytes = text.getBytes();
    update(bytes, bytes.length);
  }

  /**
   * Only the low 8 bits are hashed: update(0x1234) feeds the single byte 0x34.
   */
  public void update(int value)
  {
    update((byte)(value & 0xFF));
  }

  /**
   * This is the inverse of toWords, writing each word little-endian; length must be a multiple of
   * 4.
   */
  private byte[] toBytes(int[] words, int length)
  {
    byte[] bytes = new byte[length];
    int j = 0; int k = 0;
    while (j < length)
    {
      bytes[j] = (byte)(words[k] & 0xFF);
      bytes[(j + 1)] = (byte)(words[k] >>> 8 & 0xFF);
      bytes[(j + 2)] = (byte)(words[k] >>> 16 & 0xFF);
      bytes[(j + 3)] = (byte)(words[k] >>> 24 & 0xFF);
      k++;
      j += 4;
      if (JidUtils.flag != 0) break;
    }
    return bytes;
  }

  /**
   * Working on a copy lets current keep taking updates after digest. lengthBytes is taken before
   * padding changes the count. The pad brings the byte count to 56 mod 64: 0 buffered bytes need
   * 56, and 60 buffered need 120 - 60 = 60. The 8 length bytes then complete the last block.
   */
  public synchronized byte[] digest()
  {
    if (this.result == null)
    {
      DigestState copy = new DigestState(this.current);
      byte[] lengthBytes = toBytes(copy.count, 8);

      int i = copy.count[0] >>> 3 & 0x3F;
      int j = i < 56 ? 56 - i : 120 - i;
      update(copy, padding, 0, j);
      update(copy, lengthBytes, 0, 8);

      this.result = copy;
    }
    // A new array is built on every call, so callers may change what they get.
    return toBytes(this.result.state, 16);
  }

  /**
   * Each byte becomes two lowercase hex digits, with a leading zero below 16: 0x0A gives "0a".
   */
  public static String toHex(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer(2 * bytes.length);
    int j = 0;
    while (j < bytes.length)
    {
      if ((bytes[j] & 0xFF) < 16)
        buffer.append("0");
      buffer.append(Long.toString(bytes[j] & 0xFF, 16));
      j++;
      if (JidUtils.flag != 0)
        break;
    }
    return buffer.toString();
  }

  public String hexDigest()
  {
    return toHex(digest());
  }

  static
  {
    byte[] bytes = new byte[64];
    bytes[0] = -128;

    padding = bytes;
  }
}
