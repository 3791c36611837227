/*
 * Checks Logger's level mask, line format and custom labels, and how getLogger reads a level from
 * a system property named after a class. It also checks the asynchronous mode, where a worker
 * thread prints queued messages. Each async test loads a separate copy of Logger through its own
 * class loader after redirecting System.out. This gives the copy a fresh default instance, queue
 * and worker, which the test drives by reflection. Each async test either holds the stream or the
 * private static queue lock to stop the worker at a chosen point, or briefly holds the queue lock
 * from inside println. It then calls startAsync or stopAsync and checks the output or the worker's
 * end.
 */
package com.bravirel.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class LoggerTest
{
  /**
   * Empty classes whose names serve only as system property keys for getLogger.
   */
  static class Configured {}
  static class Misconfigured {}

  private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
  /**
   * Read when JUnit creates the instance; only the untimed tests compare against it, and the timed
   * ones read the current thread's name themselves.
   */
  private final String thread = Thread.currentThread().getName();

  private String[] lines()
  {
    // Splits on the platform separator, so a trailing separator yields no empty last element.
    return buf.toString().split(System.lineSeparator());
  }

  @Test
  public void onlyMessagesInsideTheMaskArePrintedWithThreadAndText()
  {
    Logger log = new Logger(new PrintStream(buf, true), Logger.WARN | Logger.ERROR);
    log.warn("shown");
    log.verbose("hidden");
    log.log("always");
    // log(String) must print even though it is not in the mask, while verbose output is dropped;
    // these lines start with two spaces, then the thread name, then the text.
    assertEquals(Arrays.asList("  " + thread + "shown", "  " + thread + "always"), Arrays.asList(lines()));
  }

  @Test
  public void customLevelGetsItsSetLabelOrAGeneratedOne()
  {
    Logger log = new Logger(new PrintStream(buf, true), 256 | 512);
    log.setLabel(256, "AUDIT");
    log.log(256, "a");
    log.log(512, "b");
    // Labels are padded to the same width: " AUDIT" plus six spaces and " 512" plus eight spaces
    // are both 12 characters, and the level without a label shows its number.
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
      // A value that is not a number must give level 0 instead of an exception.
      assertEquals(0, Logger.getLogger(Misconfigured.class).getLevel());
    }
    finally
    {
      System.clearProperty(Configured.class.getName());
      System.clearProperty(Misconfigured.class.getName());
    }
  }

  /** A fresh copy of Logger, whose default instance takes System.out as it is set now. */
  private static Class<?> freshLogger() throws Exception
  {
    URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
    // With a null parent the loader does not delegate to the application class loader, so Logger
    // and its static state are loaded again, apart from the copy other tests use.
    return Class.forName(Logger.class.getName(), true, new URLClassLoader(new URL[] { classes }, null));
  }

  @Test(timeout = 20000)
  public void stopAsyncHasTheWorkerPrintTheQueuedMessagesInOrder() throws Exception
  {
    // a fresh copy of Logger, whose default instance takes the System.out set here
    PrintStream capture = new PrintStream(buf, true) {}, old = System.out;
    try
    {
      System.setOut(capture);
      Class<?> c = freshLogger();
      Object log = c.getMethod("getDefault").invoke(null);
      Method write = c.getMethod("log", String.class);
      // Threads present before startAsync are excluded, so the new thread with a default "Thread-"
      // name is taken as the worker.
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
        // PrintStream's print methods lock the stream itself, so while this block holds it,
        // nothing queued can have been printed yet.
        assertFalse(buf.toString().contains("one"));
      }
      worker.join();
      String w = worker.getName(), me = Thread.currentThread().getName();
      // Expected order: a line with the worker's name, the three messages tagged with the logging
      // thread's name rather than the worker's, then the worker's name alone.
      assertEquals(Arrays.asList("  " + w, "  " + me + "one", "  " + me + "two", "  " + me + "three", w),
        Arrays.asList(lines()));
    }
    finally
    {
      System.setOut(old);
    }
  }

  @Test(timeout = 20000)
  public void stopAsyncJustBeforeTheWorkerWaitsStillEndsTheWorker() throws Exception
  {
    // One-element arrays let the anonymous stream and the helper thread's lambda set values that
    // the test reads afterwards.
    Class<?>[] logger = new Class<?>[1];
    Thread[] worker = new Thread[1];
    Thread test = Thread.currentThread();
    // after the worker's first line, another thread holds the queue's lock and calls stopAsync
    // once the worker is blocked on that lock, on its way to the wait
    PrintStream capture = new PrintStream(buf, true) {
      @Override
      public void println(String x)
      {
        super.println(x);
        // Only the first println from a thread other than the test starts the helper, and that
        // first print is the worker's; later calls just print.
        if (worker[0] != null || Thread.currentThread() == test) return;
        worker[0] = Thread.currentThread();
        // println does not return until the helper holds the queue lock, so the worker's next step
        // on that lock blocks and shows as BLOCKED.
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
          try
          {
            Field queue = logger[0].getDeclaredField("queue");
            queue.setAccessible(true);
            synchronized (queue.get(null))
            {
              held.countDown();
              while (worker[0].getState() != Thread.State.BLOCKED) Thread.sleep(1);
              logger[0].getMethod("stopAsync").invoke(null);
            }
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }).start();
        try
        {
          held.await();
        }
        catch (InterruptedException e)
        {
        }
      }
    }, old = System.out;
    try
    {
      System.setOut(capture);
      logger[0] = freshLogger();
      logger[0].getMethod("startAsync").invoke(null);
      while (worker[0] == null) Thread.sleep(10);
      // If the stop were lost, the worker would wait forever; the bounded join lets the assertion
      // report that, and the finally interrupts a worker that is still alive.
      worker[0].join(5000);
      assertFalse("the worker still waits", worker[0].isAlive());
    }
    finally
    {
      System.setOut(old);
      if (worker[0] != null) worker[0].interrupt();
    }
  }

  @Test(timeout = 20000)
  public void messagesLoggedAroundARestartOfAsyncModeAreAllPrinted() throws Exception
  {
    PrintStream old = System.out;
    try
    {
      System.setOut(new PrintStream(buf, true));
      Class<?> c = freshLogger();
      Object log = c.getMethod("getDefault").invoke(null);
      Method write = c.getMethod("log", String.class), start = c.getMethod("startAsync"), stop = c.getMethod("stopAsync");
      Field queue = c.getDeclaredField("queue");
      queue.setAccessible(true);
      start.invoke(null);
      // holding the queue keeps the first worker from taking "one" before the restart
      synchronized (queue.get(null))
      {
        write.invoke(log, "one");
        stop.invoke(null);
        start.invoke(null);
        write.invoke(log, "two");
        stop.invoke(null);
      }
      // Polls up to 100 times at 50 ms, about five seconds, for both messages.
      for (int i = 0; i < 100 && !(buf.toString().contains("one") && buf.toString().contains("two")); i++) Thread.sleep(50);
      assertTrue(buf.toString(), buf.toString().contains("one") && buf.toString().contains("two"));
    }
    finally
    {
      System.setOut(old);
    }
  }
}
