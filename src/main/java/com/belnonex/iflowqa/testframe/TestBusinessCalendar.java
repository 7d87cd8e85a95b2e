/*
 * Runs a fixed series of timer expressions through BusinessCalendar.computeTimerTime from one
 * shared start instant and records each outcome on a TestRecorder. runTests builds the start time,
 * stores the recorder in a field, then calls computeTimerExpression once per expression with the
 * expected result in whole seconds since the epoch. A call passes when the computed time lands
 * within 1000 seconds of that expectation. Any exception is marked fatal and rethrown, which ends
 * the run. main hands this class's name to TestDriver so the set can be run on its own.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.server.impl.timerfactoryimpl.BusinessCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class TestBusinessCalendar implements TestSet {
	/**
	 * Set by runTests and read by computeTimerExpression, so it must be assigned before the first
	 * expression is computed.
	 */
	private TestRecorder outStream;

	/**
	 * Always yields 1 February 2004 at 08:30:00 in a fixed UTC-8 zone whatever the arguments are.
	 * Milliseconds stay at the current clock value.
	 */
	private Calendar getCalendar(int month, int year,int date,int hour) {
		SimpleTimeZone timezone;
		// The raw offset is given in milliseconds, so -28800000 is 8 hours behind UTC; the zone
		// has no daylight rule, so the start instant does not shift with the season.
		timezone = new SimpleTimeZone(-28800000, "");
		Calendar cal = new GregorianCalendar(timezone);
		cal.set(Calendar.YEAR,2004);
		cal.set(Calendar.MONTH,Calendar.FEBRUARY);
		cal.set(Calendar.DAY_OF_MONTH,1);
		cal.set(Calendar.HOUR_OF_DAY,8);
		cal.set(Calendar.MINUTE,30);
		cal.set(Calendar.SECOND,0);
		return cal;
	}

	public void runTests(TestRecorder tr) throws Exception {

		// The arguments have no effect, because getCalendar ignores them and always builds the
		// same instant.
		Calendar currentCal = getCalendar(4,10,21,1);
		// Assigned before the first computeTimerExpression call, since every result is reported
		// through this field.
		outStream = tr;
		// Start instant in milliseconds since the epoch, while every expected value below is in
		// seconds.
		long startTime = currentCal.getTime().getTime();

		try {
			String expr =
				"Expr1: Timer should expire after 6 business hours. {BT(6:0:0);}";

			// The start is 1075653000 seconds, so this expectation is 108000 seconds, or 30 hours,
			// after it.
			computeTimerExpression(startTime, "BT(6:0:0);", 1075761000L, expr);

			expr =
				"Expr2: Timer should expire on november 1st at 10:00 am. {DY(1);RM(10);AT(10:00:00);}";

			computeTimerExpression(
				startTime,
				"DY(1);RM(10);AT(10:00:00);",
				1099332000L,
				expr);

			expr = "Expr3: Timer should expire after 2 business days from Feb 1. {BD(2);}: ";
			computeTimerExpression(startTime, "BD(2);", 1075912200L, expr);

			expr = "Expr4: Timer should expire after 2 business days and the at absoluteTime. {BD(2);AT(10);}";
			computeTimerExpression(startTime, "BD(2);AT(10);", 1075917600L, expr);

			expr = "Expr5: Timer should expire after 2 business days and 2 hours before the end of the day. {BD(2);CT(-2);}";
			computeTimerExpression(startTime, "BD(2);CT(-2);", 1075939200L, expr);

			expr = "Expr6: Timer should expire after 2 weeks from now and at 10:00 am(absolute time). {RD(14);AT(10);}";
			computeTimerExpression(startTime, "RD(14);AT(10);", 1076868000L, expr);

			expr = "Expr7: Timer should expire after 2 weeks and 3 hours after the start Time. {RD(14);OT(3);}";
			computeTimerExpression(startTime, "RD(14);OT(3);", 1076700600L, expr);

			expr =
				"Expr:8 Timer should expire after one week and on Thrusday of the week at 10:00 am. {RD(7);WD(5);AT(10);}";
			computeTimerExpression(
				startTime,
				"RD(7);WD(5);AT(10);",
				1076608800L,
				expr);

			expr =
				"Expr:9 Timer should expire after one week and on Thrusday of the week and 3 hours before the close time. {RD(7);WD(5);CT(-3);}";
			computeTimerExpression(
				startTime,
				"RD(7);WD(5);CT(-3);",
				1076626800L,
				expr);

			expr =
				"Expr:10 Timer should expire after 2 months and the 12:00 am of that day. {RM(2);BT(0);AT(12);}";
			computeTimerExpression(startTime, "RM(2);BT(0);AT(12);", 1080849600L, expr);

			expr =
				"Expr:11 Timer should expire after 2 months and 3 hours before the end of the day. {RM(5);CT(-3);}";
			computeTimerExpression(startTime, "RM(2);BT(0);CT(-3);", 1080860400L, expr);

			expr = "Expr:12 Timer should expire after 2 months {RM(2);}";
			computeTimerExpression(startTime, "RM(2)", 1080837000L, expr);

			expr = "Expr:13 Timer should expire after 2 months, 1st business day of that month. {RM(2);BM(1)}";
			// Expects the same instant as plain RM(2) above, so BM(1) is expected not to move that
			// date.
			computeTimerExpression(startTime, "RM(2);BM(1)", 1080837000L, expr);

			expr = "Expr:14 Timer should expire after 2 months, 2nd business day of that month. {RM(2);BM(2)}";
			computeTimerExpression(startTime, "RM(2);BM(2)", 1080923400L, expr);

			expr = "Expr:15 Timer should expire after 2 months, 3rd business day of that month. {RM(2);BM(3)}";
			computeTimerExpression(startTime, "RM(2);BM(3)", 1081179000L, expr);

			expr =
				"Expr:16 Timer should expire after 2 months and 4th business day of that month at 8:00 am. {RM(2);BM(4);AT(8);}";

			computeTimerExpression(startTime, "RM(2);BM(4);AT(8);", 1081263600L, expr);

			expr =
				"Expr:17 Timer should expire after 2 months and 4th business day of that month an 2 hours before the end of the day. {RM(2);BM(-1);CT(-2);}: ";

			computeTimerExpression(
				startTime, 
				"RM(2);BM(4);CT(-2);",
				1081292400L,
				expr);

			expr =
				"Expr:18 Timer should expire after 2months and fourth friday of that month and at 10:00 am of that day. {RM(2);DM(1);RD(-1);WN(6);RD(21);AT(10);}: ";

			computeTimerExpression(
				startTime, 
				"RM(2);DM(1);RD(-1);WN(6);RD(21);AT(10);",
				1082739600L,
				expr);

			expr =
				"Expr:19 Timer should expire after 2months and fourth friday of that month and at 3 hrs before the close time. {RM(2);DM(1);RD(-1);WN(6);RD(21);CT(-3);}: ";

			computeTimerExpression(
				startTime, 
				"RM(2);DM(1);RD(-1);WN(6);RD(21);CT(-3);",
				1082757600L,
				expr);

			expr = "Expr20: Timer should use different calendar 'FSW_USA', and timer should expire after 2 days and at 10:00 am. {UC(FSW_USA);RD(2);AT(10);}: ";

			computeTimerExpression(
				startTime, 
				"UC(FSW_USA);RD(2);AT(10);",
				1075831200L,
				expr);

			expr = "Expr21: Timer should use different calendar 'FSW_USA', and timer should expire after 2 business hours later. {UC(FSW_USA);BT(2)}";
			computeTimerExpression(startTime, "UC(FSW_USA);BT(2)", 1075746600L, expr);

			expr =
				"Expr22: Timer should expire after 2 relative days and at the business time. {RD(2);BT(-0);}: ";
			computeTimerExpression(startTime, "RD(2);BT(-0);", 1075825800L, expr);

		} catch (Exception ex) {
			// An exception from one expression stops all later expressions; it has already been
			// marked by computeTimerExpression and is marked again here before being rethrown to
			// the caller.
			tr.markFatalError(ex);
			throw ex;
		}
	}

	private void computeTimerExpression(
		long startTime,
		String expression,
		long expectedTime,
		String outMsg)
		throws Exception {

		// The -1 never reaches the comparison, because a failing call rethrows before the result
		// is used.
		long realTimeInMillis = -1;

		try {
			realTimeInMillis =
				BusinessCalendar.computeTimerTime(
					startTime,
					expression,
					"TestBusinessCal",
					"config/qa");
		} catch (Exception e) {
			outStream.markFatalError(e);
			throw e;
		}
		// Integer division drops the milliseconds so the result can be compared with the expected
		// value in seconds.
		long resultTime = realTimeInMillis / 1000;
		int diffTime = Math.abs((int) (resultTime - expectedTime));
		// Allows about 16 minutes of drift, for example a result of 1075761500 against an expected
		// 1075761000 differs by 500 and passes.
		if (diffTime <= 1000) {
			outStream.markPassed(outMsg);
		} else {
			// Failure detail lists the start date, the expression, the expected date after
			// converting its seconds back to milliseconds, and the result both as raw seconds and
			// as a date.
			StringBuffer sb = new StringBuffer();
			sb.append("\nStart date: ");
			sb.append((new java.util.Date(startTime)).toString());
			sb.append("\nExpression: ");
			sb.append(expression);
			sb.append("\nExpected: ");
			sb.append(new java.util.Date(expectedTime * 1000).toString());
			sb.append("\nGot: " + resultTime);
			sb.append((new java.util.Date(realTimeInMillis)).toString());
			outStream.markFailed(outMsg, sb.toString());
		}
	}

	private static final String FAILMSG = "The test result does not match the expected result.";

	/**
	 * The main method, makes it easy to run the tests
	 */
	public static void main(String[] args) {
		// TestDriver receives only the fully qualified class name, so any command-line arguments
		// passed here are not forwarded.
		String[] newArgs = new String[1];
		newArgs[0] = TestBusinessCalendar.class.getName();
			TestDriver.main(newArgs);
	}

}
