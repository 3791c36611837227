/*
 * Holds a licence record in two parallel six-slot arrays plus single fields, all reset together by
 * clear. loadKey accepts only the empty key and leaves the record cleared; any other text throws.
 * encodeKey and decodeKey turn a key into fixed-width hex text and back for storage.
 */
package com.bravirel.config;

/**
 * The licence record read from a key: per-slot modes, presets (expiry dates),
 * stamp, date code, label and volume. Only the default key is known here; it
 * loads the unlicensed record.
 */
public class Settings
{
  /**
   * The length of modes and gains; getMode and getGain throw ArrayIndexOutOfBoundsException
   * outside 0 to 5.
   */
  private static final int SLOTS = 6;

  private int stamp;
  private int code;
  private String label;
  private int volume;
  private int[] modes = new int[SLOTS];
  /**
   * Each entry indexes presets, and -1 means the slot has no preset.
   */
  private int[] gains = new int[SLOTS];
  /**
   * Empty after clear, so getPreset throws for every index in that state.
   */
  private DateInfo[] presets = new DateInfo[0];

  public Settings()
  {
    clear();
  }

  /**
   * Loads the record of the given key. The default key "" loads the
   * unlicensed record; every other key is refused.
   */
  public void loadKey(String key)
  {
    // The constant comes first, so a null key throws IllegalArgumentException rather than
    // NullPointerException.
    if (!"".equals(key))
    {
      throw new IllegalArgumentException("Unknown license key format");
    }
    clear();
  }

  private void clear()
  {
    stamp = 0;
    code = 0;
    label = "";
    volume = 0;
    for (int i = 0; i < SLOTS; i++)
    {
      modes[i] = 0;
      // -1 marks every slot as having no preset, which matches the empty presets array.
      gains[i] = -1;
    }
    presets = new DateInfo[0];
  }

  public int getStamp()
  {
    return stamp;
  }

  public int getCode()
  {
    return code;
  }

  public String getLabel()
  {
    return label;
  }

  public int getMode(int slot)
  {
    return modes[slot];
  }

  /**
   * Returns the index of the slot's preset (expiry date), or -1 for none.
   */
  public int getGain(int slot)
  {
    return gains[slot];
  }

  public DateInfo getPreset(int index)
  {
    return presets[index];
  }

  public int getVolume()
  {
    return volume;
  }

  /**
   * Encodes a key for the stored licence file: four hex digits a char.
   */
  public static String encodeKey(String key)
  {
    StringBuffer sb = new StringBuffer(key.length() * 4);
    for (int i = 0; i < key.length(); i++)
    {
      String hex = Integer.toHexString(key.charAt(i));
      // Pads on the left with zeros to four digits, so every char takes exactly four: 'A' is hex
      // 41 and becomes 0041.
      sb.append("0000", hex.length(), 4).append(hex);
    }
    return sb.toString();
  }

  /**
   * Decodes a key written by encodeKey.
   */
  public static String decodeKey(String encoded)
  {
    // A length that is not a multiple of four cannot come from encodeKey; a group that is not hex
    // throws NumberFormatException in the loop.
    if (encoded.length() % 4 != 0)
    {
      throw new IllegalArgumentException("Bad encoded key length");
    }
    StringBuffer sb = new StringBuffer(encoded.length() / 4);
    for (int i = 0; i < encoded.length(); i += 4)
    {
      // Reverses the example above: 0041 parses to 65, which is 'A'.
      sb.append((char) Integer.parseInt(encoded.substring(i, i + 4), 16));
    }
    return sb.toString();
  }
}
