package com.belnonex.iflowqa.testframe;

/**
 * A QA suite that TestDriver runs by class name. It records what it checks on the recorder.
 */
public interface TestSet
{
    public void runTests(TestRecorder tRecorder) throws Exception;
}
