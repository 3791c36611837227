/*
 * Static helpers whose results depend only on their arguments.
 */
package com.bravirel.logging;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Text helpers shared by the logger, the digest and the XMPP client. */
public class JidUtils
{
  /** Always 0: the loops of the callers test it to break early. */
  public static int flag;

  /** The text padded with spaces on the right to the given width. */
  public static String pad(String text, int width)
  {
    // Text longer than the width comes back unchanged: pad("ab", 4) gives "ab  ", and pad("abcde",
    // 4) gives "abcde".
    StringBuffer sb = new StringBuffer(text);
    while (sb.length() < width)
      sb.append(' ');
    return sb.toString();
  }

  /** A JID as it is compared: trimmed, lower case, without its resource. */
  public static String normalize(String jid)
  {
    if (jid == null)
      return null;
    // Example: " Ann@Host/Work " becomes "ann@host"; only the first slash counts.
    String s = jid.trim().toLowerCase();
    int i = s.indexOf('/');
    return i == -1 ? s : s.substring(0, i);
  }

  /** The text made safe for a URL path. */
  public static String encode(String text)
  {
    // Encodes the text's UTF-8 bytes in form style, as URLEncoder does.
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }
}
