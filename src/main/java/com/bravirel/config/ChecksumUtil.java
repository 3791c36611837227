/*
 * Static helpers for the licence files: int values written as decimal text and read back, file
 * modification stamps, and dates packed into yyyymmdd integers.
 */
package com.bravirel.config;

import java.io.File;
import java.util.Calendar;

/**
 * Checksums, file stamps and date codes of the licence files.
 */
public class ChecksumUtil
{
  /**
   * Parses a value written by formatValue.
   */
  public static int parseChecksum(String value)
  {
    // Trims before parsing, so text with surrounding whitespace still parses; text that is not a
    // number throws NumberFormatException.
    return Integer.parseInt(value.trim());
  }

  /**
   * Returns the file's last-modified time in milliseconds (0 if absent).
   */
  public static long fileStamp(File file)
  {
    return file.lastModified();
  }

  public static String formatValue(int value)
  {
    return Integer.toString(value);
  }

  /**
   * Returns the date code (yyyymmdd) of today plus the given number of days.
   */
  public static int dateCode(int offsetDays)
  {
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_MONTH, offsetDays);
    // Calendar months start at zero, hence the +1. For year y, month index m and day d the code is
    // y*10000+(m+1)*100+d, so comparing codes as integers compares the dates.
    return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
        + cal.get(Calendar.DAY_OF_MONTH);
  }
}
