package com.tencent.bugly.symtabtool.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

/**
 * Static facade. Messages go to the printer set through setLogger, or to a new console printer
 * when none is set.
 */
public final class Logger {

    /**
     * This stays null until setLogger is called. It is read only through the synchronized
     * getLogger.
     */
    private static LogPrinter logger = null;

    /**
     * A logger which will print output to console.
     *
     */
    private final static class DefaultLogger implements LogPrinter {

        private DefaultLogger() {

            super();

        }

        @Override
        public final void debug(final String msg) {

            System.out.print("[D]");

            System.out.println(msg);

        }

        @Override
        public final void error(final String msg) {

            System.out.print("[E]");

            System.out.println(msg);

        }

        @Override
        public final void info(final String msg) {

            System.out.print("[I]");

            System.out.println(msg);

        }

        @Override
        public final void warn(final String msg) {

            System.out.print("[W]");

            System.out.println(msg);

        }

    }

    /**
     * This method retrieves user implemented logger instance.
     * @return a reference to logger instance
     */
    private static synchronized LogPrinter getLogger() {

        return logger;

    }

    /**
     * Sets a user-implemented printer as Logger.
     * @param log user-implemented printer
     */
    public static synchronized void setLogger(final LogPrinter log) {

        System.setProperty("file.encoding", "UTF-8");

        logger = log;

    }

    /**
     * This method is used internally. It routes log messages through a specified level of output.
     *
     * @param level 0 -> info; 1 -> debug; 2 -> warn; 3 -> error
     * @param message the message
     * @param params user-defined parameters replacing the place holders in message
     * @return true if operation succeeded
     */
    private static boolean logMessage(final int level, final String message, final Object... params) {

        // get logger
        LogPrinter l = getLogger();

         // no logger
        if (null == l) {

            // get the default logger
            l = new DefaultLogger();

        }

        String m = message;

        // A null message is printed as the text "null" instead of being passed on as null.
        if (null == message) {

            m = "null";

        }
        else {

            // Formatting happens only when parameters are given, so a message with a bare % and no
            // arguments is printed as is. Locale.US keeps numbers the same under any default
            // locale.
            if ((null != params) && (0 != params.length)) {

                m = String.format(Locale.US, message, params);

            }

        }

        boolean result = true;

        switch (level) {

            case 0: {

                l.info(m);

                break;

            }

            case 1: {

                l.debug(m);

                break;

            }

            case 2: {

                l.warn(m);

                break;

            }

            case 3: {

                l.error(m);

                break;

            }

            // For an unknown level nothing is printed, and the caller gets false.
            default: {

                result = false;

            }

        }

        return result;

    }

    /**
     * This method is used internally. It routes throwables through a specified level of output.
     *
     * @param level 0 -> info; 1 -> debug; 2 -> warn; 3 -> error
     * @param error the throwable
     * @return true for success
     */
    private static boolean logThrowable(final int level, final Throwable error) {

        // get logger
        LogPrinter l = getLogger();

        // no logger
        if (null == l) {

            // get the default logger
            l = new DefaultLogger();

        }

        // A null throwable produces an empty message.
        String m = stackTraceOf(error);

        boolean result = true;

        switch (level) {

            case 0: {

                l.info(m);

                break;

            }

            case 1: {

                l.debug(m);

                break;

            }

            case 2: {

                l.warn(m);

                break;

            }

            case 3: {

                l.error(m);

                break;

            }

            default: {

                result = false;

            }

        }

        return result;

    }

    /**
     * This method prints input message bracketed by [I]
     *
     * @param message the message
     * @param params user-defined parameters replacing the place holders in message
     * @return true if operation succeeded
     */
    public static boolean info(final String message, final Object... params) {

        // Level 0, so the default printer tags this [I].
        return logMessage(0, message, params);

    }

    /**
     * This method prints input throwable instance at error level.
     *
     * @param error throwable object
     * @return true if operation succeeded
     */
    public static boolean error(final Throwable error) {

        // Logs the full stack trace text at level 3.
        return logThrowable(3, error);

    }

    /**
     * This method retrieves stack trace of a throwable.
     *
     * @param throwable the throwable object
     * @return the produced stack trace
     */
    private static String stackTraceOf(final Throwable throwable) {

        // Returns "" for null and "fail" if capturing the trace throws. It never returns null.
        if (null == throwable) {

            return "";

        }

        try {

            StringWriter caughtExceptionWriter = new StringWriter();

            PrintWriter causePrinter = new PrintWriter(caughtExceptionWriter);

            throwable.printStackTrace(causePrinter);

            return caughtExceptionWriter.getBuffer().toString();

        }
        catch (Throwable e) {

            // The capture failure is logged at level 2. The raw stack trace goes to stderr only if
            // that call reports false.
            if (!logThrowable(2, e)) {

                e.printStackTrace();

            }
        }

        return "fail";
    }

    /**
     * This method prints input message at warn level, bracketed by [W] with the default printer
     *
     * @param message the message
     * @param params user-defined parameters replacing the place holders in message
     * @return true if succeed
     */
    public static boolean debug(final String message, final Object... params) {

        return logMessage(2, message, params);

    }

    /**
     * This method prints input message at error level, bracketed by [E] with the default printer
     *
     * @param message the message
     * @param params user-defined parameters replacing the place holders in message
     * @return true if succeed
     */
    public static boolean warn(final String message, final Object... params) {

        return logMessage(3, message, params);

    }
}
