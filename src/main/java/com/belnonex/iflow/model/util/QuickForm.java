/*
 * Turns a template text into an array of operations once and keeps it. getQuickForm reads a UTF-8
 * file through the constructor, which drains the Reader and hands the text to parse, and caches
 * the result under owner and file name. parse splits the text at {{...}} tokens into TEXT pieces
 * and typed tokens. writeHtml serves callers that write values into the expanded output.
 */
package com.belnonex.iflow.model.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A text template with {{Token name}} place holders, parsed into a list of operations
 * (QuickFormOperation) that the callers expand: {{Field uda}} stands for a data item's value.
 */
public class QuickForm
{
    /**
     * Operation codes stored in QuickFormOperation: TEXT carries literal text, and the other codes
     * carry a token's parameter.
     */
    public static final int TEXT = 1;
    public static final int FIELD = 2;
    public static final int INPUT = 3;
    public static final int SELECT = 4;
    public static final int UNKNOWN = 5;
    public static final int TEXTAREA = 6;
    public static final int HIDDEN = 7;

    /**
     * This cache is shared by all callers and never emptied, so a changed template file is not
     * read again while the JVM runs.
     */
    private static Hashtable cache = new Hashtable();

    public String name;
    public QuickFormOperation[] opList;

    public QuickForm(String name, Reader in) throws IOException
    {
        this.name = name;
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[4096];
        int n;
        // Reading stops at end of stream, where read returns -1.
        while ((n = in.read(buf)) > 0)
            sb.append(buf, 0, n);
        opList = parse(sb.toString());
    }

    /**
     * The form of a template file, parsed once per owner and file name.
     */
    public static synchronized QuickForm getQuickForm(String owner, String fileName) throws IOException
    {
        // A file asked for by two owners is parsed and cached twice.
        String key = owner + "|" + fileName;
        QuickForm qf = (QuickForm) cache.get(key);
        if (qf == null) {
            Reader r = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
            try {
                qf = new QuickForm(fileName, r);
            } finally {
                r.close();
            }
            cache.put(key, qf);
        }
        return qf;
    }

    private static QuickFormOperation[] parse(String text)
    {
        Vector ops = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int start = text.indexOf("{{", pos);
            int end = start < 0 ? -1 : text.indexOf("}}", start + 2);
            // An unclosed '{{' and everything after it are kept as text.
            if (start < 0 || end < 0) {
                ops.addElement(new QuickFormOperation(TEXT, text.substring(pos)));
                break;
            }
            if (start > pos)
                ops.addElement(new QuickFormOperation(TEXT, text.substring(pos, start)));
            // For "Hi {{Field Name}}!" the ops are TEXT "Hi ", FIELD "Name" and TEXT "!". The kind
            // is the token's first word, matched whatever its case.
            String token = text.substring(start + 2, end).trim();
            int sp = token.indexOf(' ');
            String kind = sp < 0 ? token : token.substring(0, sp);
            String param = sp < 0 ? "" : token.substring(sp + 1).trim();
            // An unknown kind keeps the whole token as its parameter, so {{Date now}} becomes
            // UNKNOWN with "Date now".
            int code = UNKNOWN;
            if (kind.equalsIgnoreCase("Field")) code = FIELD;
            else if (kind.equalsIgnoreCase("Input")) code = INPUT;
            else if (kind.equalsIgnoreCase("Select")) code = SELECT;
            else if (kind.equalsIgnoreCase("TextArea")) code = TEXTAREA;
            else if (kind.equalsIgnoreCase("Hidden")) code = HIDDEN;
            else param = token;
            ops.addElement(new QuickFormOperation(code, param));
            pos = end + 2;
        }
        QuickFormOperation[] list = new QuickFormOperation[ops.size()];
        ops.copyInto(list);
        return list;
    }

    /**
     * Writes the text with the HTML/XML special characters escaped; null writes nothing.
     */
    public static void writeHtml(Writer out, String text) throws IOException
    {
        // Escapes &, <, > and "; every other character is written as it is.
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': out.write("&amp;"); break;
            case '<': out.write("&lt;"); break;
            case '>': out.write("&gt;"); break;
            case '"': out.write("&quot;"); break;
            default: out.write(c);
            }
        }
    }
}
