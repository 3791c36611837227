package com.bravirel.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class LoggerTest
{
  static class Configured {}
  static class Misconfigured {}

  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  private final String thread = Thread.currentThread().getName();

  private String[] lines()
  {
    return buf.toString().split(System.lineSeparator());
  }

  @Test
  public void onlyMessagesInsideTheMaskArePrintedWithThreadAndText()
  {
    Logger log = new Logger(new PrintStream(buf, true), Logger.WARN | Logger.ERROR);
    log.warn("shown");
    log.verbose("hidden");
    log.log("always");
    assertEquals(Arrays.asList("  " + thread + "shown", "  " + thread + "always"), Arrays.asList(lines()));
  }

  @Test
  public void customLevelGetsItsSetLabelOrAGeneratedOne()
  {
    Logger log = new Logger(new PrintStream(buf, true), 256 | 512);
    log.setLabel(256, "AUDIT");
    log.log(256, "a");
    log.log(512, "b");
    assertEquals(Arrays.asList(" AUDIT      " + thread + "a", " 512        " + thread + "b"), Arrays.asList(lines()));
  }

  @Test
  public void getLoggerTakesItsLevelFromThePropertyNamedAfterTheClass()
  {
    System.setProperty(Configured.class.getName(), "12");
    System.setProperty(Misconfigured.class.getName(), "twelve");
    try
    {
      assertEquals(12, Logger.getLogger(Configured.class).getLevel());
      assertEquals(0, Logger.getLogger(Misconfigured.class).getLevel());
    }
    finally
    {
      System.clearProperty(Configured.class.getName());
      System.clearProperty(Misconfigured.class.getName());
    }
  }

  @Test(timeout = 20000)
  public void stopAsyncHasTheWorkerPrintTheQueuedMessagesInOrder() throws Exception
  {
    // a fresh copy of Logger, whose default instance takes the System.out set here
    PrintStream capture = new PrintStream(buf, true) {}, old = System.out;
    URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
    try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, null))
    {
      System.setOut(capture);
      Class<?> c = Class.forName(Logger.class.getName(), true, fresh);
      Object log = c.getMethod("getDefault").invoke(null);
      Method write = c.getMethod("log", String.class);
      Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
      c.getMethod("startAsync").invoke(null);
      Thread worker = null;
      while (worker == null)
        for (Thread t : Thread.getAllStackTraces().keySet())
          if (!before.contains(t) && t.getName().startsWith("Thread-")) worker = t;
      while (worker.getState() != Thread.State.WAITING) Thread.sleep(10);
      // holding the stream keeps the worker from printing until stopAsync has been called
      synchronized (capture)
      {
        for (String m : new String[] { "one", "two", "three" }) write.invoke(log, m);
        c.getMethod("stopAsync").invoke(null);
        assertFalse(buf.toString().contains("one"));
      }
      worker.join();
      String w = worker.getName(), me = Thread.currentThread().getName();
      assertEquals(Arrays.asList("  " + w, "  " + me + "one", "  " + me + "two", "  " + me + "three", w),
        Arrays.asList(lines()));
    }
    finally
    {
      System.setOut(old);
    }
  }
}
