package com.belnonex.iflowqa.testperf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One simulated user's log. Each line starts with its "yyyy-MM-dd HH:mm:ss" time stamp, as
 * LogAnalysis reads it, and the files go to the "Log Files" folder, where LogAnalysis looks.
 */
public class LogHandler {

    static final String LOG_DIR = "Log Files";

    private PrintWriter _out;
    private SimpleDateFormat _fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public LogHandler(String fileName) {
        try {
            new File(LOG_DIR).mkdirs();
            _out = new PrintWriter(new FileWriter(new File(LOG_DIR, fileName), true), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void print(String msg) {
        String line = _fmt.format(new Date()) + " " + msg;
        System.out.println(line);
        if (_out != null) _out.println(line);
    }

    public synchronized void closeLog() {
        if (_out != null) _out.close();
        _out = null;
    }
}
