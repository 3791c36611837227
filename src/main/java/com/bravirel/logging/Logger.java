/*
 * Writes timestamped, labelled log lines, either straight to a PrintStream or through a shared
 * queue that one background thread drains. Level constants are bit flags, and each Logger keeps a
 * mask: write keeps a typed message only when its type shares a bit with that mask, while ALL
 * always passes. Class loading reads the default level and the async switch from system
 * properties, builds the default instance, and may start the worker. getLogger caches one Logger
 * per class name, taking its level from a per-class property. The queue is created only in
 * startAsync.
 */
package com.bravirel.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class Logger
  implements Runnable
{
    /**
     * A mask of NONE (0) silences every typed write, because type & 0 is 0. ALL (1023) sets bits
     * 0–9, so it covers the eight named levels plus the unnamed bits 256 and 512.
     */
    public static final int NONE = 0;
    public static final int ALL = 1023;
    public static final int FATAL = 1;
    public static final int ERROR = 2;
    public static final int WARN = 4;
    public static final int INFO = 8;
    public static final int DEBUG = 16;
    public static final int TRACE = 32;
    public static final int VERBOSE = 64;
    public static final int DUMP = 128;
    /**
     * levelFor appends this to a class name to build that class's level property key.
     */
    public static final String PROPERTY_SUFFIX;
    private static final String LEVEL_PROPERTY;
    private static final String ASYNC_PROPERTY;
    /**
     * queue, worker and asyncEnabled are shared by all instances; write and run both read
     * asyncEnabled to choose direct or queued output.
     */
    private static MessageQueue queue;
    private static Thread worker;
    private static int defaultLevel;
    private static String defaultLevelText;
    private static Logger defaultInstance;
    private static boolean asyncEnabled = false;
    private PrintStream out = System.out;
    private Hashtable labels;
    /**
     * Initializers run before the constructor body, so this value is always replaced by the level
     * the constructor receives.
     */
    private int level = Logger.defaultLevel;
    private static Hashtable loggers;
    private SimpleDateFormat dateFormat;
    /**
     * getLogger replaces this with the class name.
     */
    private String name = Logger.messages[4];
    private static String[] messages;
    
    static {
        // Each constant is a literal passed through toXorChars and then fromXorChars. The messages
        // array then supplies, by index, the date pattern, the level labels and the fixed text
        // pieces.
        ASYNC_PROPERTY = fromXorChars(toXorChars(""));
        PROPERTY_SUFFIX = fromXorChars(toXorChars(""));
        LEVEL_PROPERTY = fromXorChars(toXorChars(""));
        messages = new String[] { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };
        // The level stays 0 unless the property parses as an integer; if parsing fails, two lines
        // go to stderr and defaultLevel keeps 0.
        Logger.defaultLevel = NONE;
        Logger.defaultLevelText = Logger.defaultLevel + "";
        Logger.asyncEnabled = false;
        try {
            Logger.defaultLevelText = System.getProperty(Logger.LEVEL_PROPERTY, Logger.defaultLevelText);
            Logger.defaultLevel = Integer.parseInt(Logger.defaultLevelText);
        }
        catch (Exception e) {
            System.err.println(fromXorChars(toXorChars("")));
            System.err.println(fromXorChars(toXorChars("")));
        }
        // This is built after defaultLevel is settled so it takes the final value, and it must
        // exist before startAsync, whose worker runs getDefault().
        Logger.defaultInstance = new Logger(Logger.defaultLevel);
        try {
            // Boolean.getBoolean is true only when the property's value equals "true", ignoring
            // case.
            if (Boolean.getBoolean(Logger.ASYNC_PROPERTY)) {
                startAsync();
            }
        }
        catch (Exception e) {
            System.err.println(fromXorChars(toXorChars("")));
        }
    }
    
    public Logger() {
        this(System.out, Logger.defaultLevel);
    }
    
    public Logger(final int level) {
        this(System.out, level);
    }
    
    /**
     * Each instance gets its own label table and a date formatter built from the pattern at
     * messages[3].
     */
    public Logger(final PrintStream out, final int level) {
        this.out = out;
        this.level = level;
        this.labels = new Hashtable();
        this.dateFormat = new SimpleDateFormat(Logger.messages[3]);
    }
    
    /**
     * The worker loop keeps going while async is on or the queue still holds messages, so after
     * stopAsync it drains what is left and then prints a closing line. It waits on the queue
     * monitor only while async is on and the queue is empty; the notify in write or stopAsync
     * wakes it. Null dequeues are skipped.
     */
    @Override
    public void run() {
        defaultInstance.log(Logger.messages[17]);
        try {
            while (Logger.asyncEnabled || !Logger.queue.isEmpty()) {
                synchronized (Logger.queue) {
                    if (Logger.asyncEnabled && Logger.queue.isEmpty()) {
                        Logger.queue.wait();
                    }
                }
                final String message = (String)Logger.queue.dequeue();
                if (message != null) {
                    this.out.println(message);
                    if (JidUtils.flag != 0) {
                        break;
                    }
                }
            }
            this.out.println(new StringBuffer().append(this.dateFormat.format(new Date())).append(Logger.messages[20]).append(Thread.currentThread().getName()).append(Logger.messages[21]).toString());
        }
        catch (InterruptedException e) {
            System.err.println(new StringBuffer().append(new Date()).append(" ").append(Thread.currentThread().getName()).append(Logger.messages[19]).toString());
        }
        catch (Exception e2) {
            System.err.println(new StringBuffer().append(new Date()).append(" ").append(Thread.currentThread().getName()).append(Logger.messages[18]).append(e2).toString());
        }
    }
    
    /**
     * Being static and synchronized keeps two callers from starting two workers. The 200-slot
     * queue is made once and reused after a restart. The worker is not a daemon, so the JVM cannot
     * exit until stopAsync lets it finish. It runs the default instance, so queued lines print to
     * the default instance's stream whichever logger queued them.
     */
    public static synchronized void startAsync() {
        if (Logger.asyncEnabled) {
            return;
        }
        if (Logger.queue == null) {
            Logger.queue = new MessageQueue(200);
        }
        Logger.asyncEnabled = true;
        Logger.worker = new Thread(getDefault());
        Logger.worker.setDaemon(false);
        Logger.worker.setName(new StringBuffer().append(Logger.messages[2]).append(Logger.worker.getName()).toString());
        Logger.worker.start();
    }
    
    /**
     * When async is already off, this only logs a note and then goes on. The flag is cleared and
     * notify is sent under the queue lock, so the worker's check-then-wait cannot miss the
     * wake-up. If startAsync never ran, synchronizing on the null queue throws
     * NullPointerException, which the empty catch swallows.
     */
    public static void stopAsync() {
        if (!Logger.asyncEnabled) {
            defaultInstance.log(Logger.messages[22]);
        }
        try {
            synchronized (Logger.queue) {
                Logger.asyncEnabled = false;
                Logger.queue.notify();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The key is the class name plus PROPERTY_SUFFIX. A missing property falls back to
     * defaultLevelText. An unparseable value leaves i at defaultLevel and is reported through
     * fatal on the default logger. A null class yields NONE.
     */
    public static int levelFor(final Class c) {
        if (c == null) {
            return NONE;
        }
        int i = Logger.defaultLevel;
        final String key = new StringBuffer().append(c.getName()).append(Logger.PROPERTY_SUFFIX).toString();
        try {
            i = Integer.parseInt(System.getProperty(key, Logger.defaultLevelText));
        }
        catch (Exception e) {
            getDefault().fatal(new StringBuffer().append(Logger.messages[1]).append(key).append(Logger.messages[0]).append(Logger.defaultLevel).toString());
        }
        return i;
    }
    
    public int getLevel() {
        return this.level;
    }
    
    public void setLevel(final int level) {
        this.level = level;
    }
    
    /**
     * Labels are read only in write's default branch, looked up by the raw type. For example,
     * after setLabel(256, "X") on a logger whose level includes 256, write(256, m) prints "X"
     * padded to 10.
     */
    public void setLabel(final int type, final String label) {
        this.labels.put(new Integer(type), label);
    }
    
    /**
     * The ALL type skips the mask, so this prints even on a logger whose level is NONE.
     */
    public void log(final String msg) {
        this.write(ALL, msg);
    }
    
    /**
     * A null object is replaced by the text at messages[5] rather than causing a
     * NullPointerException.
     */
    public void log(Object msgObj) {
        if (msgObj == null) {
            msgObj = Logger.messages[5];
        }
        this.write(ALL, msgObj.toString());
    }
    
    /**
     * Here level is the message's type, which write masks against this logger's level.
     */
    public void log(final int level, Object msgObj) {
        if (msgObj == null) {
            msgObj = Logger.messages[5];
        }
        this.write(level, msgObj.toString());
    }
    
    /**
     * Types of 0 or below are dropped. The label comes from maskLevel (type & level), not from
     * type: type 3 on a logger with level 2 gives maskLevel 2 and the ERROR label. With level ALL,
     * maskLevel 3 matches no case and falls to the default branch, which looks up a label
     * registered for 3 or builds messages[11] followed by "3".
     */
    public void write(final int type, final String msg) {
        final int flag = JidUtils.flag;
        int maskLevel = ALL;
        if (type <= 0) {
            return;
        }
        if (type != ALL) {
            maskLevel = type & this.level;
            if (maskLevel == 0) {
                return;
            }
        }
        String levelLabel;
        // When flag is 0, each case takes its own label and breaks.
        switch (maskLevel) {
            case ALL: {
                levelLabel = Logger.messages[8];
                if (flag == 0) {
                    break;
                }
            }
            case FATAL: {
                levelLabel = Logger.messages[16];
                if (flag == 0) {
                    break;
                }
            }
            case ERROR: {
                levelLabel = Logger.messages[15];
                if (flag == 0) {
                    break;
                }
            }
            case WARN: {
                levelLabel = Logger.messages[6];
                if (flag == 0) {
                    break;
                }
            }
            case INFO: {
                levelLabel = Logger.messages[10];
                if (flag == 0) {
                    break;
                }
            }
            case DEBUG: {
                levelLabel = Logger.messages[13];
                if (flag == 0) {
                    break;
                }
            }
            case TRACE: {
                levelLabel = Logger.messages[12];
                if (flag == 0) {
                    break;
                }
            }
            case VERBOSE: {
                levelLabel = Logger.messages[7];
                if (flag == 0) {
                    break;
                }
            }
            case DUMP: {
                levelLabel = Logger.messages[14];
                if (flag == 0) {
                    break;
                }
            }
            default: {
                // custom level: registered label, or a generated one
                String l = (String)labels.get(new Integer(type));
                if (l == null) {
                    l = new StringBuffer().append(Logger.messages[11]).append(type).toString();
                }
                levelLabel = JidUtils.pad(l, 10);
                break;
            }
        }
        // The line is laid out as date, space, label, space, thread name, messages[9], then the
        // message.
        final String outMessage = new StringBuffer().append(this.dateFormat.format(new Date())).append(" ").append(levelLabel).append(" ").append(Thread.currentThread().getName()).append(Logger.messages[9]).append(msg).toString();
        // In sync mode the line prints on the caller's thread and the method returns. Otherwise it
        // is enqueued and notify is sent under the queue lock to wake a waiting worker.
        if (!Logger.asyncEnabled) {
            this.out.println(outMessage);
            if (flag == 0) {
                return;
            }
        }
        synchronized (Logger.queue) {
            Logger.queue.enqueue(outMessage);
            Logger.queue.notify();
        }
    }
    
    /**
     * This is synchronized so the lazy map is created once and two threads cannot make rival
     * loggers for one class. Later calls return the cached instance even if the property has since
     * changed. A null class returns null.
     */
    public static synchronized Logger getLogger(final Class c) {
        if (c == null) {
            return null;
        }
        if (Logger.loggers == null) {
            Logger.loggers = new Hashtable();
        }
        final String cname = c.getName();
        Logger l = (Logger)Logger.loggers.get(cname);
        if (l != null) {
            return l;
        }
        l = new Logger(levelFor(c));
        Logger.loggers.put(cname, l);
        // The name is set after caching but before return, still under the class lock.
        l.name = cname;
        return l;
    }
    
    public static Logger getDefault() {
        return Logger.defaultInstance;
    }
    
    public void changeLevel(final int level) {
        this.setLevel(level);
    }
    
    public void dump(final Object o) {
        this.log(DUMP, o);
    }
    
    public void verbose(final Object o) {
        this.log(VERBOSE, o);
    }
    
    public void warn(final Object o) {
        this.log(WARN, o);
    }
    
    public void error(final Object o) {
        this.log(ERROR, o);
    }
    
    /**
     * This logs the exception's toString, not its stack trace.
     */
    public void fatal(final Exception o) {
        this.log(FATAL, o);
    }
    
    /**
     * This goes straight to write, so a null message is appended as the text "null".
     */
    public void fatal(final String m) {
        this.write(FATAL, m);
    }
    
    /**
     * This behaves the same as error.
     */
    public void errorMessage(final Object o) {
        this.log(ERROR, o);
    }
    
    // first stage of decoding the obfuscated string constants
    private static char[] toXorChars(final String s) {
        // Only a one-character input is changed here; longer inputs pass to fromXorChars
        // unchanged.
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\r';
        }
        return chars;
    }
    
    // second stage: xor every char with a five-value rolling key
    private static String fromXorChars(final char[] chars) {
        int i = 0;
        while (i < chars.length) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 46;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] ^= key;
            i++;
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
}
