package com.seldabex.jturbo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Used to write simple logging messages to a static log file. This class is not
 * thread-safe.
 */
public class FileLogger {

    /**
     * Name of the log file. The default file name is jturbo.log.
     */
    private static String logFileName = "jturbo.log";

    /**
     * Determines if logging is enabled or disabled. The default value is true.
     */
    private static boolean enabled = true;

    /**
     * Output stream for writing to the log file.
     */
    private static PrintStream stream = null;

    /**
     * Opens the stream for writing.
     *
     * @throws IOException if an I/O error occurs.
     */
    private static void openStream()
            throws IOException {

        // The file is opened once and then reused. FileOutputStream without append truncates an
        // existing log, and a later setLogFileName does not affect an open stream.
        if (stream == null) {

            stream = new PrintStream(new FileOutputStream(logFileName));
        }
    }

    /**
     * Writes a message to the log file. If logging is disabled, this call does
     * nothing.
     *
     * @param message the message to write.
     * @throws IOException if an I/O error occurs.
     */
    public static void log(String message)
            throws IOException {

        if (enabled) {

            openStream();
            stream.println(message);
        }
    }

    /**
     * Sets whether logging is enabled or disabled.
     *
     * @param b if true logging will be enabled, otherwise disabled.
     * @throws IOException if an I/O error occurs.
     */
    public static void setEnabled(boolean b)
            throws IOException {

        if (b) {

            // The stream is opened before the flag changes, so a failed open leaves enabled as it
            // was.
            openStream();
        }

        // Disabling leaves the stream open.
        enabled = b;
    }

    /**
     * Returns true if logging is enabled, otherwise false.
     *
     * @return true if logging is enabled, otherwise false.
     */
    public static boolean isEnabled() {

        return enabled;
    }

    /**
     * Sets the log file name.
     *
     * @param s the log file name.
     */
    public static void setLogFileName(String s) {

        // The name takes effect only if set before the first log or setEnabled(true) call.
        logFileName = s;
    }

    /**
     * Returns the log file name.
     *
     * @return the log file name.
     */
    public static String getLogFileName() {

        return logFileName;
    }
}
