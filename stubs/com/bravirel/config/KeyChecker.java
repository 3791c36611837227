// Stand-in for the maker's licence server, which cannot be reached from here.
// It always refuses: every verification fails with an IOException.
package com.bravirel.config;

import java.io.IOException;

public class KeyChecker
{
  /**
   * Asks the licence server whether the key with this digest may be used.
   *
   * @return never returns normally
   * @throws IOException always: the licence server can't be reached
   */
  public static int verify(String digest, int stamp, ProgressDialog progress, int attempts)
      throws IOException
  {
    throw new IOException("The licence server can't be reached");
  }
}
