package com.belnonex.iflowqa.testframe;

/**
 * Runs one suite: TestDriver &lt;TestSet class&gt; [args...]. The suite gets a TestRecorder holding
 * the whole argument list and test.conf; an exception out of the suite is marked fatal, and the
 * summary of its marks ends the run.
 */
public class TestDriver
{
    public static void main(String[] args)
    {
        if(args.length < 1)
        {
            System.out.println("Usage: TestDriver <TestSet class> [args...]");
            return;
        }
        TestRecorder recorder = new TestRecorder(args);
        recorder.log("Running " + args[0]);
        try
        {
            TestSet set = (TestSet)Class.forName(args[0]).getDeclaredConstructor().newInstance();
            set.runTests(recorder);
        }
        catch(Throwable t)
        {
            recorder.markFatalError(t);
        }
        recorder.summary();
    }
}
