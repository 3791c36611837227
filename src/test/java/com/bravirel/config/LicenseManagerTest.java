/*
 * JUnit 4 tests that drive LicenseManager's static API with interactive mode off, a fixed product
 * name, six item names, and an exit handler that only counts its calls, so each test can assert
 * how many checks failed. Output is checked by capturing System.out or System.err around a call,
 * and slot states by reading all six slots.
 */
package com.bravirel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LicenseManager run unlicensed and not interactive: the check stays in force.
 */
public class LicenseManagerTest
{
  /**
   * Six names, matching the six slots that assertAllSlotsZero reads.
   */
  private static final String[] SIX = {"One", "Two", "Three", "Four", "Five", "Six"};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A fresh counter for each test, since JUnit creates a new instance for each test method.
   */
  private final AtomicInteger exits = new AtomicInteger();

  @Before
  public void setUp()
  {
    LicenseManager.setInteractive(false);
    LicenseManager.setProductName("Prod");
    LicenseManager.setExitHandler(exits::incrementAndGet);
    LicenseManager.loadItems(SIX);
  }

  /** Runs the action and returns what it printed to stdout ("out") or stderr. */
  private static String capture(String stream, Runnable action)
  {
    // The old stream is restored in finally, so a failing action does not leave later output
    // captured.
    PrintStream old = "out".equals(stream) ? System.out : System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(bytes, true);
    if ("out".equals(stream)) System.setOut(ps); else System.setErr(ps);
    try
    {
      action.run();
    }
    finally
    {
      if ("out".equals(stream)) System.setOut(old); else System.setErr(old);
    }
    return bytes.toString();
  }

  private static void assertAllSlotsZero()
  {
    for (int i = 0; i < 6; i++)
    {
      assertEquals("slot " + i, LicenseManager.STATE_ZERO, LicenseManager.getSlotState(i));
    }
  }

  @Test
  public void enteredKeyIsRefusedAndDefaultKeyUnlocksNothing()
  {
    // A key in this shape is refused: the name is not taken and no slot opens.
    LicenseManager.checkKeyAndName("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123-4567", "Bob");
    assertFalse(capture("out", LicenseManager::printStatus).contains("Bob"));
    assertAllSlotsZero();

    // The default key parses, so the name is taken, but its record has every slot off.
    LicenseManager.checkKeyAndName("", "Bob");
    assertTrue(capture("out", LicenseManager::printStatus).contains("Bob"));
    assertAllSlotsZero();
    // Both calls reached the exit handler.
    assertEquals(2, exits.get());
  }

  @Test
  public void checkWithoutDialogCallsExitHandler()
  {
    // Expects nothing on stderr, so a non-interactive failure is silent and is reported only
    // through the exit handler.
    String err = capture("err", () -> LicenseManager.checkKey("bad"));
    assertEquals("", err);
    assertEquals(1, exits.get());
    assertAllSlotsZero();
  }

  @Test
  public void backgroundCheckRunsOneAtATimeAndNotifies() throws Exception
  {
    // release holds the first check inside the exit handler, keeping it running while the second
    // start is tried; first and second signal the completion of each check.
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch first = new CountDownLatch(1);
    CountDownLatch second = new CountDownLatch(1);
    LicenseManager.setExitHandler(() ->
    {
      exits.incrementAndGet();
      try
      {
        release.await(10, TimeUnit.SECONDS);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    });
    File dir = tmp.getRoot();
    assertTrue(LicenseManager.startBackgroundCheck(first::countDown, dir, "bad", "Bob"));
    // Refused because the first check is still blocked in the exit handler.
    assertFalse(LicenseManager.startBackgroundCheck(second::countDown, dir, null, null));
    release.countDown();
    assertTrue(first.await(10, TimeUnit.SECONDS));
    // Free again; the flag it returns may already be false once the check ended.
    LicenseManager.startBackgroundCheck(second::countDown, dir, null, null);
    assertTrue(second.await(10, TimeUnit.SECONDS));
    // One exit for each check that ran; the refused start adds none.
    assertEquals(2, exits.get());
    assertAllSlotsZero();
  }

  /** The item rows of printStatus: name padded to 35, mode label to 6. */
  private static List<String> itemRows()
  {
    List<String> rows = new ArrayList<>();
    for (String line : capture("out", LicenseManager::printStatus).split("\\R"))
    {
      // Picks rows by length alone, since 41 is 35 plus 6, so any other status line of that length
      // would be counted too.
      if (line.length() == 41) rows.add(line);
    }
    return rows;
  }

  @Test
  public void printStatusShowsProductDateAndOneRowPerItem()
  {
    LicenseManager.loadItems(new String[] {"Alpha", "Beta"});
    LicenseManager.checkKey("bad");
    List<String> lines = Arrays.asList(capture("out", LicenseManager::printStatus).split("\\R"));
    assertTrue(lines.get(0).startsWith("Prod"));
    // The status must show today's date as yyyyMMdd on a line of its own.
    assertTrue(lines.contains(new SimpleDateFormat("yyyyMMdd").format(new Date())));
    // The mode label of mode 0 is the bundle's (empty) text; no expiry date.
    assertEquals(Arrays.asList(String.format("%-41s", "Alpha"), String.format("%-41s", "Beta")),
        itemRows());
  }

  @Test
  public void loadItemsKeepsSixAndBundleHasNone()
  {
    // Seven names go in and six rows come out; the last row is F, so the extra name G is dropped.
    LicenseManager.loadItems(new String[] {"A", "B", "C", "D", "E", "F", "G"});
    List<String> rows = itemRows();
    assertEquals(6, rows.size());
    assertEquals(String.format("%-41s", "F"), rows.get(5));

    // The shipped bundle holds no item names: reading stops at the first.
    LicenseManager.loadItems(null);
    assertEquals(0, itemRows().size());
  }

  @Test
  public void saveLicenseFailsWithMessageOnStderrAndCheckFileReadsNothing() throws Exception
  {
    File dir = tmp.newFolder("data");
    boolean[] saved = {true};
    // The array lets the lambda store the result, since captured locals must be effectively final.
    String err = capture("err", () -> saved[0] = LicenseManager.saveLicense(dir, "key", "Bob"));
    assertFalse(saved[0]);
    assertTrue(err.startsWith("Prod: "));
    // Nothing is left in the folder after the failed save, so checkFile then finds no name to
    // show.
    assertEquals(0, dir.list().length);

    LicenseManager.checkFile(dir);
    assertFalse(capture("out", LicenseManager::printStatus).contains("Bob"));
    assertEquals(1, exits.get());
    assertAllSlotsZero();
  }
}
