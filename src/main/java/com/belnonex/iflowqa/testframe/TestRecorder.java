package com.belnonex.iflowqa.testframe;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Hands a suite its command line and the test.conf settings, and records its log and its passed,
 * failed and fatal marks. The log goes to the console and to logs/&lt;suite&gt;.log; summary() ends it.
 * test.conf is the file the system property "testconf" names, else config/test.conf.
 */
public class TestRecorder
{
    /** [0] is the suite's class name, the rest are the suite's own arguments. */
    public String[] commandLineArgs;
    public Properties props = new Properties();

    private int passed = 0;
    private int failed = 0;
    private int fatal = 0;
    private PrintWriter logFile;
    private SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss.SSS");

    public TestRecorder(String[] args)
    {
        commandLineArgs = args;
        String confFile = System.getProperty("testconf", "config/test.conf");
        try
        {
            FileInputStream in = new FileInputStream(confFile);
            props.load(in);
            in.close();
        }
        catch(IOException e)
        {
            System.out.println("TestRecorder: cannot read " + confFile + " : " + e);
        }
        String name = args[0].substring(args[0].lastIndexOf('.') + 1);
        try
        {
            new java.io.File("logs").mkdirs();
            logFile = new PrintWriter(new FileWriter("logs/" + name + ".log"), true);
        }
        catch(IOException e)
        {
            System.out.println("TestRecorder: no log file : " + e);
        }
    }

    /**
     * The test.conf value; a missing one is logged and marked failed, and null is returned.
     */
    public String getRequiredProperty(String name)
    {
        String value = props.getProperty(name);
        if(value == null)
            markFailed("Required property '" + name + "'", "missing from test.conf");
        return value;
    }

    public synchronized void log(String msg)
    {
        String line = timeFmt.format(new Date()) + " " + msg;
        System.out.println(line);
        if(logFile != null) logFile.println(line);
    }

    public synchronized void markPassed(String test)
    {
        passed++;
        log("PASSED: " + test);
    }

    public synchronized void markFailed(String test, String reason)
    {
        failed++;
        log("FAILED: " + test + " : " + reason);
    }

    public synchronized void markFatalError(Throwable t)
    {
        fatal++;
        log("FATAL: " + t);
        if(logFile != null) t.printStackTrace(logFile);
        t.printStackTrace(System.out);
    }

    /**
     * Logs the counts of the marks and closes the log.
     */
    public synchronized void summary()
    {
        log("SUMMARY " + commandLineArgs[0] + ": passed " + passed + ", failed " + failed
            + ", fatal errors " + fatal);
        if(logFile != null) logFile.close();
        logFile = null;
    }
}
