package com.belnonex.iflow.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The texts of the error codes, read from the file named by SystemEnvironment.vErrorMessageFile
 * (one "code=text" line each, with {0}, {1} ... where the caller's parameters go).
 */
public class ErrorMessage {

    private static Properties messages;

    /** Loads the error-message file named in the ini; a missing file leaves the codes without text. */
    public ErrorMessage() {
        load(SystemEnvironment.vErrorMessageFile);
    }

    static synchronized void load(String fileName) {
        Properties loaded = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) {
            loaded.load(in);
            messages = loaded;
        } catch (IOException | NullPointerException e) {
            System.err.println("ErrorMessage: cannot read " + fileName + ": " + e);
        }
    }

    /**
     * Loads the texts from the copy of the file on the class path under name (the client
     * library carries one), when no file is loaded yet.
     */
    public static synchronized void loadResource(String name) {
        java.io.InputStream in = messages == null ? ErrorMessage.class.getResourceAsStream(name) : null;
        if (in == null)
            return;
        Properties loaded = new Properties();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            loaded.load(r);
            messages = loaded;
        } catch (IOException e) {
            System.err.println("ErrorMessage: cannot read " + name + ": " + e);
        }
    }

    /** The text of the code, or null when it has none or the file is not loaded yet. */
    public static String getErrorString(int code) {
        Properties m = messages;
        return m == null ? null : m.getProperty(String.valueOf(code));
    }

    /** "code: text" with the parameters filled in; parameters the text has no place for are appended. */
    public static String format(int code, Object... params) {
        String text = getErrorString(code);
        if (text == null) {
            StringBuilder sb = new StringBuilder(String.valueOf(code));
            for (Object p : params)
                sb.append(' ').append(p);
            return sb.toString();
        }
        if (text.indexOf('{') < 0 && params.length > 0) {
            StringBuilder sb = new StringBuilder(text);
            for (Object p : params)
                sb.append(' ').append(p);
            return code + ": " + sb;
        }
        return code + ": " + new MessageFormat(text.replace("'", "''")).format(params);
    }

    public static void errorExit(String text) {
        System.err.println(text);
        shutdown(1);
    }

    public static void errorExit(int code, String text) {
        errorExit(format(code, text));
    }

    public static void errorExit(int code, Exception e) {
        errorExit(format(code, e));
    }

    public static void errorExit(int code, String text, Exception e) {
        errorExit(format(code, text, e));
    }

    public static void shutdown() {
        shutdown(1);
    }

    private static void shutdown(int status) {
        System.out.flush();
        System.err.flush();
        System.exit(status);
    }
}
