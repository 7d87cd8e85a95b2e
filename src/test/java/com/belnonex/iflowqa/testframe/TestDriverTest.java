/*
 * Runs TestDriver.main with a suite class name and an argument, then reads the log it writes under
 * logs, named after the suite class. The log's summary line must carry every pass, failure and
 * fatal error. TinySuite produces one of each in turn. The business-calendar suite must report all
 * 22 passes.
 */
package com.belnonex.iflowqa.testframe;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * A suite run by TestDriver: its marks, a missing required setting and an exception out of the
 * suite all reach the summary in its log.
 */
public class TestDriverTest {

    public static class TinySuite implements TestSet {
        public void runTests(TestRecorder tr) throws Exception {
            // commandLineArgs[1] is the first argument after the suite class name, here "arg1".
            // servername comes from the driver's settings and is "localhost" in this run.
            tr.markPassed("servername is " + tr.getRequiredProperty("servername") + " for " + tr.commandLineArgs[1]);
            // A missing required setting is recorded as a failure and the suite carries on, which
            // is why the throw below still runs and counts as fatal.
            tr.getRequiredProperty("no.such.setting");
            throw new IllegalStateException("suite broke");
        }
    }

    @Test
    void suiteMarksReachTheSummary() throws Exception {
        TestDriver.main(new String[] { TinySuite.class.getName(), "arg1" });

        // The log name is the class's binary name without its package, hence the "$".
        String log = Files.readString(Path.of("logs", "TestDriverTest$TinySuite.log"));
        assertTrue(log.contains("PASSED: servername is localhost for arg1"), log);
        assertTrue(log.contains("FAILED: Required property 'no.such.setting'"), log);
        assertTrue(log.contains("FATAL: java.lang.IllegalStateException: suite broke"), log);
        assertTrue(log.contains("passed 1, failed 1, fatal errors 1"), log);
    }

    @Test
    void businessCalendarSuitePassesInAnyYear() throws Exception {
        TestDriver.main(new String[] { TestBusinessCalendar.class.getName() });

        String log = Files.readString(Path.of("logs", "TestBusinessCalendar.log"));
        assertTrue(log.contains("passed 22, failed 0, fatal errors 0"), log);
    }
}
