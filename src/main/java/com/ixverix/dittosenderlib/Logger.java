/*
 * Writes log messages to the Android log, filtered by a configured minimum level, and acts as a
 * handler that registers with its owner's Ditto on begin() and unregisters on end(). Instance
 * calls go through logHere, which either prints the message or hands it to the pass() hook. The
 * static shortcuts route through whatever Ditto.getLogger() returns. Throwables are printed into
 * an internal stream that splits the stack trace into lines and logs each line as an error entry.
 */
package com.ixverix.dittosenderlib;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class Logger implements DittoHandler, Ownable<DittoHandler> {
    private static final String TAG = "DT-Logger";
    /**
     * Minimum level to print; null turns filtering off, so every message is printed.
     */
    private LogLevel level;
    /**
     * Handler that the Ditto accessors delegate to; with no owner they all return null.
     */
    private DittoHandler owner;

    /**
     * Receives stack traces; each newline byte flushes the collected text as one log line.
     */
    private PrintStream stream = new PrintStream(new LogStream('\n'));

    public Logger(LogLevel level, DittoHandler owner) {
        this.level = level;
        this.owner = owner;
    }

    public Logger(DittoHandler owner) {
        // Enum valueOf throws IllegalArgumentException when the constant names no LogLevel.
        this(LogLevel.valueOf(Constants.DEFAULT_LOG_LEVEL), owner);
    }

    // Hook for subclasses; called for messages below the configured log level.
    public void pass(LogLevel level, String tag, String message) {}

    public void log(String tag, String message, Throwable throwable) {
        logHere(level, tag, message, throwable);
    }

    public void logHere(LogLevel level, String tag, String message, Throwable throwable) {
        // Prints when the message priority is at least the configured one. With a configured
        // priority of 4, a priority 3 message goes to pass() and a priority 6 message is printed.
        if (this.level == null || this.level.getPriority() <= level.getPriority()) {
            Log.println(level.getPriority(), tag, message);

            if (throwable != null) {
                throwable.printStackTrace(stream);
                // The extra newline pushes out any text still buffered after the trace, so it is
                // not joined to the next trace.
                stream.write('\n');
            }
        } else {
            pass(level, tag, message);
        }
    }

    /**
     * The filter applied here is the level of the logger that Ditto.getLogger() returns.
     */
    public static void logThere(LogLevel level, String tag, String message, Throwable throwable) {
        Ditto.getLogger().logHere(level, tag, message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        logThere(LogLevel.E, tag, message, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        logThere(LogLevel.W, tag, message, throwable);
    }

    public static void i(String tag, String message, Throwable throwable) {
        logThere(LogLevel.I, tag, message, throwable);
    }

    public static void d(String tag, String message, Throwable throwable) {
        logThere(LogLevel.D, tag, message, throwable);
    }

    public static void v(String tag, String message, Throwable throwable) {
        logThere(LogLevel.V, tag, message, throwable);
    }

    public void log(String tag, String message) {
        logHere(level, tag, message);
    }

    public void logHere(LogLevel level, String tag, String message) {
        if (this.level == null || this.level.getPriority() <= level.getPriority()) {
            Log.println(level.getPriority(), tag, message);
        } else {
            pass(level, tag, message);
        }
    }

    public static void logThere(LogLevel level, String tag, String message) {
        Ditto.getLogger().logHere(level, tag, message);
    }

    public static void e(String tag, String message) {
        logThere(LogLevel.E, tag, message);
    }

    public static void w(String tag, String message) {
        logThere(LogLevel.W, tag, message);
    }

    public static void i(String tag, String message) {
        logThere(LogLevel.I, tag, message);
    }

    public static void d(String tag, String message) {
        logThere(LogLevel.D, tag, message);
    }

    public static void v(String tag, String message) {
        logThere(LogLevel.V, tag, message);
    }

    @Override
    public DittoHandlerType getType() {
        return DittoHandlerType.DittoLogger;
    }

    @Override
    public DittoActivity getDittoActivity() {
        return owner == null ? null : owner.getDittoActivity();
    }

    @Override
    public DittoApplication getDittoApplication() {
        return owner == null ? null : owner.getDittoApplication();
    }

    @Override
    public DittoService getDittoService() {
        return owner == null ? null : owner.getDittoService();
    }

    @Override
    public DittoCapture getDittoCapture() {
        return owner == null ? null : owner.getDittoCapture();
    }

    @Override
    public DittoWrapper getDittoWrapper() {
        return owner == null ? null : owner.getDittoWrapper();
    }

    @Override
    public Ditto getDitto() {
        return owner == null ? null : owner.getDitto();
    }

    @Override
    public void begin() {
        i(TAG, "!!! LOGGER BEGIN !!!");
        // getDitto() follows the owner chain, so begin() needs an owner set; neither constructor
        // calls begin().
        getDitto().register(this);
    }

    @Override
    public void end() {
        i(TAG, "!!! LOGGER END !!!");
        getDitto().unregister(this);
    }

    @Override
    public Class<?> getDittoHandlerClass() {
        return Logger.class;
    }

    @Override
    public DittoHandler getOwner() {
        return owner;
    }

    public void setOwner(DittoHandler owner) {
        this.owner = owner;
    }

    private class LogStream extends OutputStream {
        private static final String TAG = "DT-LogStream";
        private String buffer = "";
        /**
         * Byte value that ends a line; the Logger passes '\n'.
         */
        private int flushTrigger;

        public LogStream(int flushTrigger) {
            this.flushTrigger = flushTrigger;
        }

        public void write(int b) throws IOException {
            if (b == flushTrigger) {
                // Each completed line goes through the static error shortcut, so it is filtered by
                // the level of the logger that Ditto.getLogger() returns.
                Logger.e(TAG, buffer);
                buffer = "";
            } else {
                try {
                    // Each byte is widened to one char, and the buffer grows until the trigger
                    // byte arrives.
                    buffer += (char) (b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
