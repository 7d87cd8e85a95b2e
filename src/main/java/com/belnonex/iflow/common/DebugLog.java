package com.belnonex.iflow.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * The process-wide log. Each class writes through its own instance, which puts its prefix on
 * every line. Levels: -1 always, 0 error, 1 warning, 2 detail. A line of level 1 or more is
 * written only while LOGActive is set and the output level reaches it. TRACE_INF guards the
 * detail traces (prn(String)), and is on from output level 2.
 */
public class DebugLog {

    public static boolean TRACE_INF = false;
    public static boolean LOGActive = true;

    private static final String[] LEVELS = { "AUDIT", "ERROR", "WARNING", "INFO" };

    private static int outputLevel = 1;
    private static String tracePrefix = null;
    private static PrintStream out = System.out;

    private final String prefix;

    public DebugLog(String prefix) {
        this.prefix = prefix;
    }

    public static void setOutputLevel(int level) {
        outputLevel = level;
        TRACE_INF = level >= 2;
    }

    /** Sets the output level, limits the detail traces to one class prefix (empty: all) and, when a file is named, writes the log there. */
    public static void setDebugLevel(int level, String prefix, String fileName) {
        setOutputLevel(level);
        tracePrefix = (prefix == null || prefix.trim().length() == 0) ? null : prefix.trim();
        if (fileName != null && fileName.trim().length() > 0) {
            try {
                open(fileName.trim(), false);
            } catch (IOException e) {
                new DebugLog("DebugLog").prn(0, e);
            }
        }
    }

    /** Writes the log to the file: recycle starts it anew, otherwise lines are appended. */
    public void setOutput(String fileName, boolean recycle) throws IOException {
        open(fileName, recycle);
    }

    private static synchronized void open(String fileName, boolean recycle) throws IOException {
        PrintStream next = new PrintStream(new FileOutputStream(fileName, !recycle), true, "UTF-8");
        PrintStream old = out;
        out = next;
        if (old != System.out && old != System.err)
            old.close();
    }

    /** One line "LEVEL: prefix: time text", the form the dashboard reads back. */
    private static synchronized void write(int level, String prefix, String text, Throwable t) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        out.println(LEVELS[Math.max(-1, Math.min(level, 2)) + 1] + ": " + prefix + ": " + stamp + " " + text);
        if (t != null)
            t.printStackTrace(out);
        out.flush();
    }

    private boolean active(int level) {
        return level <= 0 || (LOGActive && level <= outputLevel);
    }

    /** A detail trace. */
    public void prn(String text) {
        if (active(2) && (tracePrefix == null || prefix.startsWith(tracePrefix)))
            write(2, prefix, text, null);
    }

    public void prn(Throwable t) {
        prn(0, t);
    }

    public void prn(int level, String text) {
        if (active(level))
            write(level, prefix, text, null);
    }

    public void prn(int level, Object o) {
        if (active(level))
            write(level, prefix, String.valueOf(o), null);
    }

    public void prn(int level, String text, Throwable t) {
        if (active(level))
            write(level, prefix, text + " " + t, null);
    }

    /** The text of the error code. */
    public void prn(int level, int code) {
        if (active(level))
            write(level, prefix, ErrorMessage.format(code), null);
    }

    /** The text of the error code with the parameters filled in. */
    public void prn(int level, int code, Object... params) {
        if (active(level))
            write(level, prefix, ErrorMessage.format(code, params), null);
    }

    /** The text followed by the XML of the node. */
    public void prn(int level, String text, org.w3c.dom.Node node) {
        if (!active(level))
            return;
        StringWriter sw = new StringWriter();
        try {
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            tf.transform(new DOMSource(node), new StreamResult(sw));
        } catch (Exception e) {
            sw.write(String.valueOf(e));
        }
        write(level, prefix, text + "\n" + sw, null);
    }

    /** An error with its stack trace. */
    public void prnEx(Throwable t, String where) {
        write(0, prefix, where + ": " + t, t);
    }
}
