/*
 * An immutable year, month and day triple for a licence record. toString pads each part to a fixed
 * width of four, two and two digits, separated by hyphens.
 */
package com.bravirel.config;

/**
 * A calendar date of a licence record (month 1-12).
 */
public class DateInfo
{
  private final int year;
  private final int month;
  private final int day;

  public DateInfo(int year, int month, int day)
  {
    this.year = year;
    this.month = month;
    this.day = day;
  }

  public int getYear()
  {
    return year;
  }

  public int getMonth()
  {
    return month;
  }

  public int getDay()
  {
    return day;
  }

  public String toString()
  {
    // Because every part has a fixed width, text order matches date order for years 0 to 9999.
    return String.format("%04d-%02d-%02d", year, month, day);
  }
}
