package com.bravirel.config;

import com.bravirel.logging.MD5Digest;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class LicenseManager implements Runnable
{
  public static int STATE_ZERO = 0;
  public static int STATE_MINUS_ONE = -1;
  public static int STATE_SUM = -2;

  /**
   * Last known license state for each application slot.
   */
  public static int slot0State = STATE_ZERO;
  public static int slot1State = STATE_ZERO;
  public static int slot2State = STATE_ZERO;
  public static int slot3State = STATE_ZERO;
  public static int slot4State = STATE_ZERO;
  public static int slot5State = STATE_ZERO;

  // Seed for the state-sum checksum
  private static int checksumSeed = -3;

  static
  {
    // Pick random, distinct values for the states
    RandomSource rs = new RandomSource();

    STATE_ZERO = ((int) (rs.next() * 100000.)) + 1;
    STATE_MINUS_ONE = STATE_ZERO;

    while (STATE_MINUS_ONE == STATE_ZERO)
    {
      STATE_MINUS_ONE = ((int) (rs.next() * 100000.)) + 1;
    }

    checksumSeed = ((int) (rs.next() * 100000.)) + 1;
    STATE_SUM = STATE_ZERO + STATE_MINUS_ONE
        + checksumSeed;

    // Start every slot in STATE_ZERO
    slot0State = STATE_ZERO;
    slot1State = STATE_ZERO;
    slot2State = STATE_ZERO;
    slot3State = STATE_ZERO;
    slot4State = STATE_ZERO;
    slot5State = STATE_ZERO;
  }

  private static String defaultKey = "";
  private static String registeredName = null;
  private static com.bravirel.config.Settings licenseRecord = new Settings();
  private static File dataDir = null;
  private static String cacheDirName = xorToString(xorToChars(""));
  private static String cacheFileName = xorToString(xorToChars(""));
  private static String keyDirName = xorToString(xorToChars(""));
  private static String keyFileName = xorToString(xorToChars(""));
  private static boolean dataDirSet = false;

  // Whether dialogs may be shown; when false no user interaction takes place
  private static boolean interactive = true;
  // Whether the option to discard the stored license is offered
  private static boolean allowSaving = true;
  // The application's display name
  private static String productName = "";
  // Callback object for application shutdown
  private static CloseHandler exitHandler = null;
  // Stored item names (up to 6)
  private static String[] itemNames = {null, null, null, null, null, null};
  private static int itemCount = 0;
  // Feature mode display labels
  private static String[] itemLabels = {null, null, null, null};
  // Minimum license record volume required for any slot to be enabled
  private static int minVersion = 0;
  // Stamp read from the current key; 0 and 101 need no verification
  private static int errorCode = 0;
  // Whether the key has already been verified this session
  private static boolean expiryNotified = false;
  // Current date code
  private static int expiryDate = -1;

  /**
   * Flag for whether the current session uses the default (unlicensed) key.
   */
  private static boolean unregistered = true;

  private static ResourceBundle messages;

  static
  {
    // Load the application's resource bundle.
    String resourcePath = xorToString(xorToChars(""));

    messages = ResourceBundle.getBundle(resourcePath, Locale.getDefault());

    // Fill the labels with localized strings
    itemLabels[0] = messages.getString(xorToString(xorToChars("")));
    itemLabels[1] = messages.getString(xorToString(xorToChars("")));
    itemLabels[2] = messages.getString(xorToString(xorToChars("")));
    itemLabels[3] = messages.getString(xorToString(xorToChars("")));
  }

  // State for background check
  private File pendingFile = null;
  private String pendingKey = null;
  private String pendingName = null;

  private CompletionListener completionListener = null;

  private static boolean running = false;

  static Class resourceLoaderClass;

  public static int noBreak;

  // XOR-obfuscated string constants, decoded at class-load time via xorToString/xorToChars.
  private static String[] messageKeys = {
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars("")),
      xorToString(xorToChars(""))
  };

  /**
   * Returns the localized resource bundle.
   */
  public static ResourceBundle getMessages() {
    return messages;
  }

  /**
   * Returns true if the key string can be parsed by a Settings record.
   *
   * @param value the key string
   * @return true if the key can be decoded and parsed, false otherwise
   */
  private static boolean isValidKey(String value)
  {
    try
    {
      Settings s = new Settings();
      s.loadKey(value);
      s.getStamp();
      s.getCode();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Returns true if the given string is empty or whitespace only.
   */
  private static boolean isBlank(String value)
  {
    int length = value.length();
    int i = 0;
    while (i < length)
    {
      if (!Character.isWhitespace(value.charAt(i)))
      {
        return false;
      }
      i++;
      if (noBreak != 0) break;
    }
    return true;
  }

  /**
   * Returns true if the current date is strictly after the given date-code.
   */
  private static boolean isExpired(DateInfo dateCode)
  {
    return Calendar.getInstance().after(
        new GregorianCalendar(
            dateCode.getYear(),
            dateCode.getMonth() - 1,
            dateCode.getDay()));
  }

  /**
   * Attempts to load and verify a previously stored license from persistent storage.
   *
   * <p>Reads the key and name from the stored file and checks them against a
   * checksum derived from the file timestamps.
   *
   * @return a Vector with [0]=the stored key string and [1]=the stored name string,
   *         or null if no valid license is present
   */
  private static Vector loadStoredLicense()
  {
    int nb = noBreak;
    try
    {
      File dir = new File(dataDir, cacheDirName);
      File cacheFile = new File(dir, cacheFileName);
      File keyDirFile = new File(dataDir, keyDirName);
      File keyFile = new File(keyDirFile, keyFileName);

      Vector result = new Vector(2);

      RandomAccessFile raf = new RandomAccessFile(cacheFile, "");

      // Read the encoded key line
      String valueStr = "";
      char ch;
      while ((ch = raf.readChar()) != '\n')
      {
        valueStr = valueStr + ch;
        if (nb != 0) break;
      }
      try
      {
        valueStr = Settings.decodeKey(valueStr);
      }
      catch (Exception e)
      {
        // ignore decoding errors
      }
      result.addElement(valueStr);

      // Read the name line
      valueStr = "";
      while ((ch = raf.readChar()) != '\n')
      {
        valueStr = valueStr + ch;
        if (nb != 0) break;
      }

      result.addElement(valueStr);
      raf.close();

      // Read the stored checksum
      raf = new RandomAccessFile(keyFile, "");
      String stampStr = "";
      while ((ch = raf.readChar()) != '\n')
      {
        stampStr = stampStr + ch;
        if (nb != 0) break;
      }
      raf.close();

      int storedCheck = ChecksumUtil.parseChecksum(stampStr);
      // Validate checksum: (fileStamp/1000 + dirStamp/1000) % 1023 + 1
      int fileCheck = ((int) ((ChecksumUtil.fileStamp(cacheFile) / 1000L
          + ChecksumUtil.fileStamp(dir) / 1000L) % 1023L)) + 1;
      if (fileCheck != storedCheck)
      {
        String[] btns = {messages.getString(messageKeys[2])};
        MessageBox.show(productName, messages.getString(messageKeys[18]), 2, btns);
        return null;
      }
      return result;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Prints a text-mode status report to stdout.
   */
  public static void printStatus()
  {
    int nb = noBreak;
    System.out.println(productName + messageKeys[15]
        + messageKeys[16] + ""
        + messageKeys[10] + "\n");
    System.out.print(messageKeys[22]);
    System.out.println(licenseRecord.getLabel());
    System.out.print(messageKeys[23]);
    if (unregistered)
    {
      System.out.println(messages.getString(messageKeys[17]));
      if (nb != 0)
        System.out.println(registeredName != null ? registeredName : "");
    }
    else
    {
      System.out.println(registeredName != null ? registeredName : "");
    }
    System.out.print(messageKeys[21]);
    statusBlock:
    {
      if (unregistered)
      {
        System.out.println(messages.getString(messageKeys[8]));
        if (nb == 0) break statusBlock;
      }
      if (errorCode > 0)
      {
        if (errorCode == 101)
        {
          System.out.println(messages.getString(messageKeys[11]));
          if (nb == 0) break statusBlock;
        }
        if (errorCode == 1)
        {
          System.out.println(messages.getString(messageKeys[9]));
          if (nb == 0) break statusBlock;
        }
        Object[] errArgs = {new Integer(errorCode)};
        System.out.println(MessageFormat.format(messages.getString(messageKeys[14]), errArgs));
        if (nb != 0)
          System.out.println(messages.getString(messageKeys[13]));
      }
      else
      {
        System.out.println(messages.getString(messageKeys[13]));
      }
    }
    System.out.println(new StringBuffer().append(messageKeys[20])
        .append(ChecksumUtil.formatValue(expiryDate)).toString());
    System.out.println(messageKeys[24]);
    System.out.println(messageKeys[19]);
    int i = 0;
    while (i < itemCount)
    {
      String itemName = itemNames[i];
      while (itemName.length() < 35)
      {
        itemName = itemName + " ";
        if (nb != 0) break;
      }
      System.out.print(itemName);
      String modeStr = itemLabels[licenseRecord.getMode(i)];
      while (modeStr.length() < 6)
      {
        modeStr = modeStr + " ";
        if (nb != 0) break;
      }
      System.out.print(modeStr);
      int presetIdx = licenseRecord.getGain(i);
      System.out.println(presetIdx < 0 ? "" : licenseRecord.getPreset(presetIdx).toString());
      i++;
      if (nb != 0) return;
    }
  }

  /**
   * Saves a license key and name to the specified data directory.
   *
   * @param dir       the data directory
   * @param key       the license key
   * @param licenseName the name associated with the license
   * @return true on success, false on error
   */
  public static boolean saveLicense(File dir, String key, String licenseName)
  {
    dataDir = dir;
    return writeLicenseFiles(key, licenseName);
  }

  /**
   * Writes the license key and name to the cache and key files in dataDir.
   */
  private static boolean writeLicenseFiles(String licenseValue, String name)
  {
    try
    {
      File dir = new File(dataDir, cacheDirName);
      File file = new File(dir, cacheFileName);
      File keyDirFile = new File(dataDir, keyDirName);
      File keyFile = new File(keyDirFile, keyFileName);

      // Write the key and name to the cache file
      dir.mkdirs();
      RandomAccessFile raf = new RandomAccessFile(file, messageKeys[26]);
      try
      {
        licenseValue = Settings.encodeKey(licenseValue);
      }
      catch (Exception e)
      {
        // ignore encoding errors
      }
      raf.writeChars(licenseValue);
      raf.writeChar('\n');
      raf.writeChars(name);
      raf.writeChar('\n');
      raf.close();

      // Compute and write the checksum: (fileStamp/1000 + dirStamp/1000) % 1023 + 1
      int checksum = ((int) ((ChecksumUtil.fileStamp(file) / 1000L
          + ChecksumUtil.fileStamp(dir) / 1000L) % 1023L)) + 1;
      keyDirFile.mkdirs();
      raf = new RandomAccessFile(keyFile, messageKeys[26]);
      raf.writeChars(ChecksumUtil.formatValue(checksum));
      raf.writeChar('\n');
      raf.close();
      return true;
    }
    catch (Exception e)
    {
      Object[] errorArgs = {e.toString()};
      String[] buttons = {messages.getString(messageKeys[2])};
      MessageBox.show(productName,
          MessageFormat.format(messages.getString(messageKeys[25]), errorArgs),
          2, buttons);
      return false;
    }
  }

  /**
   * Shows the license status dialog.
   *
   * @return true if the user confirmed the dialog
   */
  private static boolean showStatusDialog()
  {
    int nb = noBreak;
    StatusDialog dlg = new StatusDialog();
    dlg.setTitle(productName + messageKeys[15]
        + messageKeys[16] + ""
        + messageKeys[10]);

    if (unregistered)
    {
      dlg.addLine(messages.getString(messageKeys[12]));
      if (nb != 0)
        dlg.addLine(licenseRecord.getLabel());
    }
    else
    {
      dlg.addLine(licenseRecord.getLabel());
    }

    if (unregistered)
    {
      dlg.setRegisteredName(messages.getString(messageKeys[17]));
      if (nb != 0)
        dlg.setRegisteredName(registeredName != null ? registeredName : "");
    }
    else
    {
      dlg.setRegisteredName(registeredName != null ? registeredName : "");
    }

    statusBlock:
    {
      if (unregistered)
      {
        dlg.addMessage(messages.getString(messageKeys[8]));
        if (nb == 0) break statusBlock;
      }
      if (errorCode > 0)
      {
        if (errorCode == 101)
        {
          dlg.addMessage(messages.getString(messageKeys[11]));
          if (nb == 0) break statusBlock;
        }
        if (errorCode == 1)
        {
          dlg.addMessage(messages.getString(messageKeys[9]));
          if (nb == 0) break statusBlock;
        }
        Object[] errArgs = {new Integer(errorCode)};
        dlg.addMessage(MessageFormat.format(messages.getString(messageKeys[14]), errArgs));
        if (nb != 0)
          dlg.addMessage(messages.getString(messageKeys[13]));
      }
      else
      {
        dlg.addMessage(messages.getString(messageKeys[13]));
      }
    }

    dlg.setExpiry(ChecksumUtil.formatValue(expiryDate));
    String[] itemNamesArr = new String[itemCount];
    String[] modeLabels = new String[itemCount];
    String[] presetNames = new String[itemCount];
    int i = 0;
    while (i < itemCount)
    {
      itemNamesArr[i] = itemNames[i];
      modeLabels[i] = itemLabels[licenseRecord.getMode(i)];
      int pi = licenseRecord.getGain(i);
      presetNames[i] = pi < 0 ? "" : licenseRecord.getPreset(pi).toString();
      i++;
      if (nb != 0) break;
    }
    dlg.setItems(itemNamesArr, modeLabels, presetNames);
    dlg.show();
    boolean result = dlg.isConfirmed();
    dlg.dispose();
    return result;
  }

  /**
   * Reads the license agreement text from a classpath resource, resolved
   * relative to a class that is looked up by name.
   */
  public static String readResourceText()
  {
    String resourceName = messageKeys[0];
    String resourcePath = new StringBuffer()
        .append("").append(resourceName).toString();

    InputStream in = null;
    try
    {
      Class resourceClass;
      if (resourceLoaderClass == null)
      {
        resourceClass = resourceLoaderClass = LicenseManager.class;
      }
      else
      {
        resourceClass = resourceLoaderClass;
      }

      in = resourceClass.getResourceAsStream(resourcePath);
      StringBuffer sb = new StringBuffer();
      byte[] buf = new byte[4096];
      int n = -1;
      while ((n = in.read(buf)) != -1)
      {
        sb.append(new String(buf, 0, n));
        if (noBreak != 0) break;
      }
      return sb.toString();
    }
    catch (Exception e)
    {
      String[] errorArgs = {resourceName};
      String msg = MessageFormat.format(messages.getString(messageKeys[3]), errorArgs);
      String[] buttons = {messages.getString(messageKeys[2])};
      MessageBox.show(productName, msg, 2, buttons);
      return null;
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          // ignore
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Internal license validation
  // ---------------------------------------------------------------------------

  /**
   * Prompts the user to accept the license agreement and enter a license key.
   *
   * @return Vector with [0]=key string, [1]=name string, or null if cancelled
   */
  private static Vector promptForLicense()
  {
    LicenseAgreementDialog agreement = new LicenseAgreementDialog();
    agreement.setTitle(productName + messageKeys[28]);

    String licenseText = readResourceText();
    if (licenseText == null)
    {
      return null;
    }

    agreement.setText(licenseText);
    if (agreement.isDeclined())
    {
      agreement.dispose();
      return null;
    }

    InputDialog inputDlg = new InputDialog();
    inputDlg.setTitle(productName);
    inputDlg.setText("");
    inputDlg.setName("");

    while (true)
    {
      inputDlg.show();
      if (inputDlg.isCancelled())
      {
        inputDlg.dispose();
        return null;
      }

      String errorMsg = null;
      boolean parseError = false;
      String key = "";
      String licenseName = "";
      int code = -2;
      try
      {
        // The key line is the first 39 characters of the text field
        key = inputDlg.getText().substring(0, 39);
        licenseName = inputDlg.getName();
        Settings settings = new Settings();
        settings.loadKey(key);
        settings.getStamp();
        code = settings.getCode();
      }
      catch (Exception e)
      {
        parseError = true;
      }

      if (parseError)
      {
        errorMsg = messages.getString(messageKeys[27]);
      }
      else if (code == 0 || code == expiryDate)
      {
        // Code is 0 or matches the current date code
        if (isBlank(licenseName))
        {
          errorMsg = messages.getString(messageKeys[29]);
        }
      }
      else
      {
        Object[] errorArgs = {ChecksumUtil.formatValue(code),
            ChecksumUtil.formatValue(expiryDate)};
        errorMsg = MessageFormat.format(
            messages.getString(messageKeys[30]), errorArgs);
      }

      if (errorMsg == null)
      {
        // Successful entry - write the license and return
        writeLicenseFiles(key, licenseName);
        Vector result = new Vector(2);
        result.addElement(key);
        result.addElement(licenseName);
        inputDlg.dispose();
        return result;
      }

      String[] btns = {messages.getString(messageKeys[2])};
      MessageBox.show(productName, errorMsg, 2, btns);
    }
  }

  /**
   * Verifies the digest of the given key through KeyChecker, showing a
   * progress dialog in interactive mode.
   *
   * @param licenseValue the key string
   * @param seedOrCode the stamp read from the key
   * @return true if verification succeeded, false otherwise
   */
  private static boolean verifyLicense(String licenseValue, int seedOrCode)
  {
    int nb = noBreak;
    int maxAttempts = 1;
    int resultCode = -1;
    String errorMsg = messageKeys[35];
    ProgressDialog progressDlg = null;

    if (interactive)
    {
      progressDlg = new ProgressDialog();
      progressDlg.setTitle(productName);
      progressDlg.start();
    }

    if (maxAttempts <= seedOrCode)
    {
      try
      {
        MD5Digest md5 = new MD5Digest();
        md5.update(licenseValue);
        md5.digest();
        resultCode = KeyChecker.verify(
            md5.hexDigest(), seedOrCode, progressDlg, maxAttempts);
      }
      catch (Exception e)
      {
        resultCode = -1;
        errorMsg = e.toString();
      }
    }

    // Success: result between 0 and (seedOrCode - maxAttempts)
    boolean success = (resultCode >= 0) && (resultCode <= seedOrCode - maxAttempts);
    if (success)
    {
      if (progressDlg != null)
      {
        progressDlg.setVisible(false);
        progressDlg.dispose();
      }
      return true;
    }

    // Build failure message
    String failMsg;
    failBlock:
    {
      if (seedOrCode == 1 && maxAttempts > 1)
      {
        Object[] attemptsArg = {new Integer(maxAttempts)};
        failMsg = MessageFormat.format(messages.getString(messageKeys[37]), attemptsArg);
        if (nb == 0) break failBlock;
      }
      if (maxAttempts > seedOrCode)
      {
        Object[] twoArgs = {new Integer(seedOrCode), new Integer(maxAttempts)};
        failMsg = MessageFormat.format(messages.getString(messageKeys[40]), twoArgs);
        if (nb == 0) break failBlock;
      }
      if (resultCode < 0)
      {
        Object[] errArg = {errorMsg};
        failMsg = MessageFormat.format(messages.getString(messageKeys[39]), errArg);
        if (nb == 0) break failBlock;
      }
      if (seedOrCode == 1)
      {
        failMsg = messages.getString(messageKeys[36]);
        if (nb == 0) break failBlock;
      }
      Object[] seedArg = {new Integer(seedOrCode)};
      failMsg = MessageFormat.format(messages.getString(messageKeys[38]), seedArg);
    }

    boolean shouldContinue;
    if (progressDlg != null)
    {
      progressDlg.setMessage(failMsg);
      shouldContinue = progressDlg.waitForAnswer();
      progressDlg.setVisible(false);
      progressDlg.dispose();
      if (nb != 0)
      {
        System.err.println(failMsg);
        shouldContinue = true;
      }
    }
    else
    {
      System.err.println(failMsg);
      shouldContinue = true;
    }

    if (shouldContinue)
    {
      try
      {
        if (exitHandler != null)
          exitHandler.handle();
      }
      catch (Exception e)
      {}
      return false;
    }
    System.err.println(failMsg);
    return false;
  }

  /**
   * Returns whether a data directory has been configured.
   */
  public static boolean isDataDirSet()
  {
    return dataDirSet;
  }

  /**
   * Sets the interactive (GUI) mode flag.
   * When false, no dialogs are shown.
   */
  public static void setInteractive(boolean value)
  {
    interactive = value;
  }

  /**
   * Returns the interactive (GUI) mode flag.
   */
  public static boolean isInteractive()
  {
    return interactive;
  }

  /**
   * Controls whether the option to discard the stored license is offered.
   */
  public static void setAllowSaving(boolean value)
  {
    allowSaving = value;
  }

  /**
   * Returns the current allow-saving setting.
   */
  public static boolean isAllowSaving()
  {
    return allowSaving;
  }

  /**
   * Sets the application product name used in dialogs.
   */
  public static void setProductName(String name)
  {
    if (name != null)
      productName = name;
  }

  /**
   * Returns the current product name.
   */
  public static String getProductName()
  {
    return productName;
  }

  /**
   * Returns the data directory used for storing license state.
   */
  public static File getDataDir()
  {
    return dataDir;
  }

  /**
   * Sets the callback interface for application exit.
   */
  public static void setExitHandler(CloseHandler handler)
  {
    exitHandler = handler;
  }

  /**
   * Returns the current exit handler.
   */
  public static CloseHandler getExitHandler()
  {
    return exitHandler;
  }

  /**
   * Sets the minimum license record volume required for any slot to be enabled.
   */
  public static void setMinVersion(int version)
  {
    minVersion = version;
  }

  /**
   * Loads up to 6 application item names from the provided array.
   * If the array is null, reads item names from the resource bundle,
   * stopping at the first empty or missing one.
   */
  public static void loadItems(String[] items)
  {
    int nb = noBreak;
    if (items != null)
    {
      itemCount = items.length <= 6 ? items.length : 6;
      int i = 0;
      do
      {
        if (i >= itemCount)
          return;
        itemNames[i] = new String(items[i]);
        i++;
      }
      while (nb == 0);
    }
    int i = 0;
    while (i < 6)
    {
      itemBlock:
      {
        try
        {
          String name = messages.getString(
              new StringBuffer().append(messageKeys[34])
                  .append(i).toString());
          if (name.length() > 0)
          {
            itemNames[i] = name;
            if (nb == 0) break itemBlock;
          }
        }
        catch (Exception e)
        {
          break;
        }
        // Stop at the first empty name
        if (nb == 0) break;
      }
      i++;
      if (nb != 0) break;
    }
    itemCount = i;
  }

  /**
   * Starts a background license check in a new thread.
   * Only one background check may run at a time.
   *
   * @param listener   callback to invoke when check completes
   * @param dataDir    the data directory
   * @param licenseValue the license key string
   * @param name       the registered name
   * @return the running flag after starting the check, false if a check is already running
   */
  public static synchronized boolean
  startBackgroundCheck(CompletionListener listener, File dataDir, String licenseValue, String name)
  {
    if (running)
      return false;

    running = true;
    LicenseManager manager = new LicenseManager(dataDir, licenseValue, name);
    manager.completionListener = listener;
    Thread t = new Thread(manager);
    t.start();
    return running;
  }

  /**
   * Private constructor for the background runner.
   */
  private LicenseManager(File dataDir, String licenseValue, String name)
  {
    this.pendingFile = dataDir;
    this.pendingKey = licenseValue;
    this.pendingName = name;
  }

  public void run()
  {
    performCheck(pendingFile, pendingKey, pendingName);
    running = false;
    completionListener.onComplete();
  }

  /**
   * Performs a synchronous license check using the stored cache file.
   *
   * @param dataDir the data directory to check
   */
  public static void checkFile(File dataDir)
  {
    performCheck(dataDir, null, null);
  }

  /**
   * Performs a synchronous license check using an explicit key string.
   *
   * @param licenseValue the license key string
   */
  public static void checkKey(String licenseValue)
  {
    performCheck(null, licenseValue, null);
  }

  /**
   * Performs a synchronous license check using an explicit key string and name.
   *
   * @param licenseValue   the license key string
   * @param name      the registered name
   */
  public static void checkKeyAndName(String licenseValue, String name)
  {
    performCheck(null, licenseValue, name);
  }

  /**
   * Performs license validation using the given file, key, and name.
   *
   * @param file the data directory, or null
   * @param key  the license key, or null to use the stored license
   * @param name the name associated with the license
   */
  private static void performCheck(File file, String key, String name)
  {
    int nb = noBreak;
    boolean unregisteredFlag = false;
    String validatedKey = null;
    String registeredNameValue = null;

    // Record the data directory
    dataDir = file;
    dataDirSet = dataDir != null;

    // Current date code
    expiryDate = ChecksumUtil.dateCode(0);

    checkBlock:
    {
      if (key != null)
      {
        if (isValidKey(key))
        {
          validatedKey = key;
          registeredNameValue = name;
          break checkBlock;
        }
        unregisteredFlag = true;
        if (nb == 0) break checkBlock;
      }
      Vector stored = loadStoredLicense();
      if (stored == null)
      {
        unregisteredFlag = true;
        if (nb == 0) break checkBlock;
      }
      validatedKey = (String) stored.elementAt(0);
      registeredNameValue = (String) stored.elementAt(1);
      if (!isValidKey(validatedKey) || isBlank(registeredNameValue))
      {
        if (!interactive)
        {
          String[] btns = {messages.getString(messageKeys[2])};
          MessageBox.show(productName, messages.getString(messageKeys[5]), 2, btns);
          try
          {
            if (exitHandler != null)
              exitHandler.handle();
          }
          catch (Exception e)
          {}
          return;
        }
        stored = promptForLicense();
        if (stored == null)
        {
          unregisteredFlag = true;
          if (nb != 0)
          {
            validatedKey = (String) stored.elementAt(0);
            registeredNameValue = (String) stored.elementAt(1);
          }
        }
        else
        {
          validatedKey = (String) stored.elementAt(0);
          registeredNameValue = (String) stored.elementAt(1);
        }
      }
    }

    // Verify keys whose stamp requires it
    if (!unregisteredFlag)
    {
      try
      {
        Settings settings = new Settings();
        settings.loadKey(validatedKey);
        errorCode = settings.getStamp();
        settings.getCode();
        if (errorCode != 0 && errorCode != 101)
        {
          if (verifyLicense(validatedKey, errorCode))
          {
            expiryNotified = true;
            if (nb != 0)
            {
              unregisteredFlag = true;
            }
          }
          else
          {
            unregisteredFlag = true;
          }
        }
      }
      catch (Exception e)
      {
        unregisteredFlag = true;
      }
    }

    // Load the resolved settings (or default key if unregistered)
    registeredName = unregisteredFlag || registeredNameValue == null
        ? null : new String(registeredNameValue);
    licenseRecord.loadKey(unregisteredFlag ? defaultKey : validatedKey);
    unregistered = unregisteredFlag;
    storeSlotStates();

    // Slot 0 in mode 3: offer to register
    if (getSlotState(0) == STATE_MINUS_ONE)
    {
      String[] btns = dataDirSet
          ? new String[] {messages.getString(messageKeys[7]),
          messages.getString(messageKeys[6])}
          : new String[] {messages.getString(messageKeys[7])};

      if (MessageBox.show(productName, messages.getString(messageKeys[4]), 1, btns) == 1)
      {
        tryRegister();
      }
    }
  }

  /**
   * Evaluates and stores the state of all application feature slots.
   * Shows the invalid-license dialog if required.
   */
  private static void storeSlotStates()
  {
    int nb = noBreak;
    while (getSlotState(0) == STATE_ZERO)
    {
      // Check interactive flag
      if (!interactive)
      {
        try
        {
          if (exitHandler != null)
            exitHandler.handle();
        }
        catch (Exception e)
        {}
        return;
      }

      // Build button list based on state
      String registerLabel = messages.getString(messageKeys[33]);
      String resetLabel = messages.getString(messageKeys[31]);
      String closeLabel = messages.getString(messageKeys[32]);

      String[] buttons;
      buttonBlock:
      {
        if (dataDirSet && allowSaving)
        {
          buttons = new String[] {registerLabel, resetLabel, closeLabel};
          if (nb == 0) break buttonBlock;
        }
        if (dataDirSet)
        {
          buttons = new String[] {registerLabel, closeLabel};
          if (nb == 0) break buttonBlock;
        }
        if (allowSaving)
        {
          buttons = new String[] {resetLabel, closeLabel};
          if (nb != 0) buttons = new String[] {closeLabel};
        }
        else
        {
          buttons = new String[] {closeLabel};
        }
      }

      int choice = MessageBox.show(productName,
          messages.getString(messageKeys[5]), 2, buttons);

      if (choice >= 0 && choice < buttons.length)
      {
        if (buttons[choice].equals(registerLabel))
        {
          // Register action
          tryRegister();
          if (nb == 0) continue;
        }
        if (buttons[choice].equals(resetLabel))
        {
          // Reset action - delete cache files and reload default key
          if (dataDirSet)
          {
            try
            {
              File dir = new File(dataDir, cacheDirName);
              File file = new File(dir, cacheFileName);
              File keyDirFile = new File(dataDir, keyDirName);
              File keyFile = new File(keyDirFile, keyFileName);
              file.delete();
              keyFile.delete();
              dir.delete();
              keyDirFile.delete();
            }
            catch (Exception e)
            {}
          }
          registeredName = null;
          licenseRecord.loadKey(defaultKey);
          unregistered = true;
          if (nb == 0) continue;
        }
      }

      // Exit action
      try
      {
        if (exitHandler != null)
          exitHandler.handle();
      }
      catch (Exception e)
      {}
      return;
    }

    // Snapshot the validated slot states
    slot0State = getSlotState(0);
    slot1State = getSlotState(1);
    slot2State = getSlotState(2);
    slot3State = getSlotState(3);
    slot4State = getSlotState(4);
    slot5State = getSlotState(5);
  }

  /**
   * Returns the state of the specified feature slot as an integer constant
   * derived from the slot's mode in the license record.
   *
   * @param slot the feature index (0–5)
   * @return STATE_SUM for modes 1 and 2, STATE_MINUS_ONE for mode 3,
   *         STATE_ZERO otherwise or if the slot is unavailable
   */
  public static int getSlotState(int slot)
  {
    try
    {
      if (slot < 0 || slot >= itemCount)
        return STATE_ZERO;

      if (licenseRecord == null || licenseRecord.getVolume() < minVersion)
        return STATE_ZERO;

      int presetIdx = licenseRecord.getGain(slot);
      if (presetIdx >= 0
          && isExpired(licenseRecord.getPreset(presetIdx)))
        return STATE_ZERO;

      int localSum = STATE_ZERO + STATE_MINUS_ONE + checksumSeed;
      if (localSum != STATE_SUM)
        return STATE_ZERO;

      switch (licenseRecord.getMode(slot))
      {
        case 3:
          return STATE_MINUS_ONE;
        case 1:
        case 2:
          return STATE_SUM;
        default:
          return STATE_ZERO;
      }
    }
    catch (Throwable e)
    {
      return STATE_ZERO;
    }
  }

  /**
   * Shows the status dialog repeatedly, letting the user register each time
   * it is not confirmed, until it is confirmed or registration fails.
   *
   * @return true if at least one registration succeeded
   */
  public static boolean registerUntilValid()
  {
    if (!interactive) return false;

    boolean registered = false;
    while (!showStatusDialog() && tryRegister())
    {
      registered = true;
      if (noBreak != 0) break;
    }
    return registered;
  }

  /**
   * Attempts to re-register by prompting for a new license key.
   *
   * @return true if registration succeeded
   */
  public static boolean tryRegister()
  {
    if (!interactive || !dataDirSet)
      return false;

    try
    {
      Vector result = promptForLicense();
      if (result == null)
        return false;

      licenseRecord.loadKey((String) result.elementAt(0));
      registeredName = (String) result.elementAt(1);
      errorCode = licenseRecord.getStamp();
      unregistered = false;

      if (errorCode != 0 && errorCode != 101 && !expiryNotified)
      {
        if (verifyLicense((String) result.elementAt(0), errorCode))
        {
          expiryNotified = true;
          if (noBreak != 0)
          {
            registeredName = null;
            licenseRecord.loadKey(defaultKey);
            unregistered = true;
          }
        }
        else
        {
          registeredName = null;
          licenseRecord.loadKey(defaultKey);
          unregistered = true;
        }
      }
      storeSlotStates();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Loads a class by name.
   *
   * @param className the fully-qualified class name
   * @return the loaded Class, or throws NoClassDefFoundError if not found
   */
  static Class loadClassByName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // ---------------------------------------------------------------------------
  // String de-obfuscation helpers
  // ---------------------------------------------------------------------------

  /**
   * Decodes an XOR-obfuscated string. The input chars are XOR'd with rotating
   * key bytes (0x06, 0x06, 0x6D, 0x73, 0x4C) and returned as a String.
   */
  private static String xorToString(char[] chars)
  {
    int len = chars.length;
    for (int i = 0; i < len; i++)
    {
      int keyByte;
      switch (i % 5)
      {
        case 0:
        case 1:
          keyByte = 0x06;
          break;
        case 2:
          keyByte = 0x6D;
          break;
        case 3:
          keyByte = 0x73;
          break;
        default:
          keyByte = 0x4C;
          break;
      }
      chars[i] ^= keyByte;
    }
    return new String(chars).intern();
  }

  /**
   * Converts an obfuscated string literal to a char array.
   * The char of a one-char string is XOR'd with 0x4C; longer strings are
   * returned unchanged.
   */
  private static char[] xorToChars(String s)
  {
    char[] chars = s.toCharArray();
    if ((chars.length >= 2) || (chars.length != 0))
    {
      if (chars.length >= 2)
      {
        return chars;
      }
      chars[0] ^= 0x4C;
    }
    return chars;
  }
}
