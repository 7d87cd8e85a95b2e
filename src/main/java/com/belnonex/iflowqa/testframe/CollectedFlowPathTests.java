package com.belnonex.iflowqa.testframe;

import java.io.File;
import java.util.Properties;

/**
 * Finds all the Xpdl test cases in a directory and its subdirectories,
 * then runs all those that it finds.
 */
public class CollectedFlowPathTests implements TestSet
{
	private TestRecorder tr;
	private Properties serverProperties;
	private TestSet xt;
	private String testType="XPDL";
	
	public CollectedFlowPathTests() {
		xt = new XPDLTest();
	}

	public void runTests(TestRecorder nRecorder) throws Exception {
		tr = nRecorder;
		if (tr.commandLineArgs.length < 2) {
			throw new Exception("TestFrame test CollectedFlowPathTests requires a second parameter which is the path to the directory that holds all the XPDL tests to run." );
		}
		String startDirectory = tr.commandLineArgs[1];
		// the test type is an optional third parameter
		if (tr.commandLineArgs.length > 2) {
			testType = tr.commandLineArgs[2];
		}
		if (testType.equalsIgnoreCase("voting")) {
			xt = new VotingXPDLTest();
		} else {
			xt = new XPDLTest();
		}
		findAndRunFiles(startDirectory);
	}

	/**
	 * The method findAndRunFiles takes a directory name.
	 * If its name ends in xpdl, then the selected test is run on it.
	 * If it is a directory, then itterate on its contents.
	 */
	private void findAndRunFiles(String directoryName) throws Exception {
		File dirFile = new File(directoryName);
		if (dirFile.isDirectory()) {
			String[] children = dirFile.list();
			for (int i=0, last=children.length; i<last; i++) {
				findAndRunFiles(directoryName+File.separator+children[i]);
			}
		} else {
			String lcName = directoryName.toLowerCase();
			// The match is a case-insensitive suffix of "xpdl" with no dot required, so any file
			// name ending in those letters is run.
			if (lcName.endsWith("xpdl")) {
				// Argument 1 is overwritten so the delegated test reads this file as its input;
				// the start directory is not kept after the first match.
				tr.commandLineArgs[1] = directoryName;
				tr.log("found xpdl file: "+directoryName+"\n");
				xt.runTests(tr);
			}
		}
	}

	/**
	 * The main for this class just sets up the environment to call the TestDriver's main.
	 */
	public static void main (String[] args) {
		String newArgs[] = new String[2];
		newArgs[0] = "com.belnonex.iflowqa.testframe.CollectedFlowPathTests";
		// "." starts the search in the working directory.
		newArgs[1] = ".";
		TestDriver.main(newArgs);
	}
}
