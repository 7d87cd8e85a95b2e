/*
 * Computes deadline timestamps against a business calendar read from a "<name>.cal" properties
 * file in a static directory. Construction loads the file, checks it with validateCalendar and
 * parses each entry with parseValue into the time zone, the DST rule, the date range and a table
 * of hours per key. createCachedTime then walks every day from CALENDAR_BEGIN to CALENDAR_END,
 * turns the hours into a sorted array of TimeBlock intervals and drops the table. computeTimerTime
 * splits an expression such as "AT(17:00);BD(2)" into codes and applies them left to right through
 * computeTime, each step starting from the previous result. The business-aware codes search the
 * block array with two binary searches and walk it by block or by day number.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * After construction, computeTime relies only on tb, timeZone and the DST fields, because _busCal
 * is set to null once the blocks are built.
 */
public class BusinessCalendar extends java.lang.Object implements Serializable {

    /**
     * Two-letter expression codes: computeTimerTime takes the first two characters of each token
     * as the code and compares it against these.
     */
    private static final String ABSOLUTETIME        = "AT";
    private static final String CLOSINGTIME         = "CT";
    private static final String OPENINGTIME         = "OT";
    private static final String BUSINESSTIME        = "BT";
    private static final String BUSINESSDAYS        = "BD";
    private static final String RELATIVEDAYS        = "RD";
    private static final String DAYSOFWEEK          = "WD";
    private static final String NEXTWEEKDAY         = "WN";
    private static final String RELATIVEMONTH       = "RM";
    private static final String DAYOFMONTH          = "DM";
    private static final String BUSINESSDAYOFMONTH  = "BM";
    private static final String DAYOFYEAR           = "DY";
    private static final String BUSINESSDAYOFYEAR   = "BY";
    /**
     * Handled in computeTimerTime itself, where it switches the calendar for the tokens that
     * follow, so it never reaches computeTime.
     */
    private static final String USECALENDAR         = "UC";
    private static final String CALENDAR_BEGIN      = "CALENDAR_BEGIN";
    private static final String CALENDAR_END        = "CALENDAR_END";
    /**
     * Name used when computeTimerTime is given an empty calendar name.
     */
    private static final String DFLT_CALENDAR       = "Default";

    /**
     * Static, so all instances share one directory and one name; loadCalendar builds its file path
     * from both.
     */
    private static String calendarDir;
    private static String calendarName;
    /**
     * Date keys (yyyy/mm/dd) of the DST entries: a non-zero offset marks the start date and zero
     * marks the end date; getCalendar builds a DST rule only when both are set.
     */
    private String DSTStart, DSTEnd;
    /**
     * Both are in minutes: a DST entry of 1 gives 60, and a TIMEZONE of -05:30 gives -330;
     * getCalendar converts both to milliseconds.
     */
    private int DSTOffSet, timeZone;
    private String calendarBegin, calendarEnd;

    /**
     * Filled by parseValue and read by createCachedTime, whose finally block nulls it, so it
     * exists only while loading.
     */
    private Hashtable _busCal;          // to hold the properties of the calendar
    /**
     * Kept in start order, and createCachedTime rejects any block that starts before the previous
     * one ends; each block carries the number of its business day.
     */
    private TimeBlock[] tb;             // to store the time blocks of a day
    /**
     * Set only when the walked date string equals the CALENDAR_BEGIN or CALENDAR_END text exactly
     * as written.
     */
    private long cachedStartTime, cachedEndTime; // used for caching

    private static DebugLog dLog = new DebugLog("BusinessCalendar");

    public BusinessCalendar(String calName) throws ServerOperationFailed {
    if ( dLog.TRACE_INF ) dLog.prn(2, "BusinessCalendar(" + calName + " )");

    // Set before loadCalendar, which builds the file name from this static field.
    calendarName = calName;

    try {
        loadCalendar();
    } catch (ServerOperationFailed sof) {
        dLog.prn(20003, sof.getMessage());
        throw new ServerOperationFailed(20003,
                                        sof, calName);
    }
    }

    private void loadCalendar() throws ServerOperationFailed {
    if (dLog.TRACE_INF) dLog.prn(2, "loadCalendar( " +
                    calendarName + ", " + calendarDir);

    try {
        StringBuffer sb = new StringBuffer(calendarName);
        sb.append(".cal");
        String calName = sb.toString();

        if (dLog.TRACE_INF) dLog.prn(2, "Calendar Directory: " +
                        calendarDir);

        // calendarDir must already be set; with a null directory, File resolves the name on its
        // own.
        File filePath = new File(calendarDir, calName);

        if (!filePath.exists()){
        throw new ServerOperationFailed(14604, "file: " +
                filePath.getAbsolutePath());
        }

        _busCal = new Hashtable();
        Properties calProps = new Properties();
        try (FileInputStream iStream = new FileInputStream(filePath)) {
            calProps.load(iStream);
        }

        // validateCalendar either returns true or throws, so parsing runs only when every value
        // ends with ';' and the EVERYDAY, TIMEZONE, CALENDAR_BEGIN and CALENDAR_END keys exist.
        boolean isValid = validateCalendar(calProps);

        if (isValid) {
            Enumeration enumNames = calProps.propertyNames();
            while (enumNames.hasMoreElements()) {

                String key = (String) enumNames.nextElement();
                String value = calProps.getProperty(key);

                // Values are trimmed so that parseValue can treat ';' as the last character; no
                // key's parsing depends on another key, so the enumeration order does not matter.
                parseValue(key, value.trim());
            }

            // Must follow the whole parse, because it needs calendarBegin, calendarEnd, the time
            // zone and every hours entry.
            createCachedTime();
        }
    } catch (Exception e) {
        // Any failure, including a ServerOperationFailed raised above, is wrapped again as 20003
        // with the calendar name.
        dLog.prn(0, 20003, e);
        throw new ServerOperationFailed(20003,
                                        e, calendarName);
    }
    }

    private void parseValue(String key, String value) throws ServerOperationFailed {
    if (dLog.TRACE_INF) dLog.prn(2, "parseValue( " + key +
                     ", " + value);

    String paramValue = "";

    try {

        // A bare ';' marks a closed day and is stored as an empty string; day names, EVERYDAY and
        // date keys with hours fall to the last branch and keep their trailing ';' for
        // fillTimeData to split.
        if (value.equals(";"))
        _busCal.put(key, paramValue);
        else if ((value.substring(0,3)).equals("DST")) {

        // For a value such as "DST(1);", the text from index 4 up to the last ')' is the offset in
        // hours: "1" becomes 60 minutes. DST values are not stored in _busCal, so that date takes
        // its weekday or EVERYDAY hours.
        int lastIndex = value.lastIndexOf(")");
        String offSet = value.substring(4, lastIndex);
        if ( !offSet.equals("0")) {
            int offSetTime = Integer.parseInt(offSet);
            offSetTime *= 60;
            offSet = String.valueOf(offSetTime);
            DSTStart = key;
            DSTOffSet = offSetTime;
        } else
            DSTEnd = key;
        } else if (key.equals(CALENDAR_BEGIN)) {
        // Drops the trailing ';', leaving the yyyy/mm/dd text that createCachedTime splits on '/'.
        calendarBegin = value.substring(0, (value.length()-1));
        } else if (key.equals(CALENDAR_END)) {
        calendarEnd = value.substring(0, (value.length()-1));
        } else if (key.equals("TIMEZONE")) {
        int i = 0;
        if ( value.startsWith("+") )
            i++;

        // Timezone should be in the format of (-/+)HH:MM;
        int hours, minutes;
        int strIndex = value.indexOf(":");
        hours = Integer.parseInt(value.substring(i, strIndex));
        minutes = Integer.parseInt(
                    value.substring((strIndex+1), (value.length()-1)));

        // "-05:30;" gives hours -5 and minutes 30, so ((-1*-5*60)+30)*-1 = -330. "+05:30;" skips
        // the '+' and gives 330.
        if (!value.startsWith("-"))
            timeZone = (hours * 60) + minutes;
        else
            timeZone = ((-1 * hours * 60) + minutes) * -1;

        } else
        _busCal.put(key, value);

    } catch (Exception e) {
        dLog.prn(0, 20003, e);
        throw new ServerOperationFailed(20003,
                        e, calendarName);
    }
    }

    /**
     * Splits an hours value such as "09:00,12:00;13:00,17:00;" into intervals and appends one
     * TimeBlock per interval, all tagged with dayCount. cal must be at the day being filled and is
     * left at the last time set, so the caller restores it afterwards.
     */
    private void fillTimeData(Calendar cal, Vector tbDays, String busHours,
                  int dayCount)
        throws ServerOperationFailed {

    try {

        StringTokenizer st = new StringTokenizer(busHours, ";");

        while (st.hasMoreTokens()) {

        String token = st.nextToken();
        int i = token.indexOf(",");
        // An empty field such as "09:00,,17:00" is reported as 20005 naming the token; the catch
        // below wraps it again.
        char ch = token.charAt(i+1);

        if (ch == ',') {
            ServerOperationFailed sof =
            new ServerOperationFailed(20005);
            sof.setParam(0, calendarName);
            sof.setParam(1, token);
            throw sof;
        }

        StringTokenizer subTok = new StringTokenizer(token, ",");

        boolean isNegative = false;
        int hours, minutes, seconds;
        // Index 0 takes the start and index 1 the end, both in seconds since the epoch.
        int[] values = new int[2];

        // Use two marker values{0=startTime, 1=endTime} for
        // an entry in values
        int count = 0;

        while (subTok.hasMoreElements()) {

            int val = -1;
            String tokenVal = subTok.nextToken();
            int index = 0;
            // A leading '-' negates the hour, and the lenient Calendar resolves a negative
            // HOUR_OF_DAY into the previous day: -22:00 on day D becomes 02:00 of day D-1.
            if (tokenVal.startsWith("-")) {
            isNegative = true;
            index++;
            } else
            isNegative = false;

            int strIndex = tokenVal.indexOf(":");
            hours = Integer.parseInt(
                tokenVal.substring(index, strIndex));
            minutes = Integer.parseInt(
                tokenVal.substring((strIndex+1), tokenVal.length()));
            seconds = 0;

            if (isNegative)
            hours *= -1;

            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, seconds);

            values[count] = (int)(cal.getTime().getTime()/1000);

            // getTime above has already moved the date back one day, so getNextDate returns cal to
            // the day being filled before the next field is set.
            if (isNegative)
            getNextDate(cal);

            count++;
        }

        tbDays.addElement(new TimeBlock(values[0], values[1], dayCount));

        }
    } catch (Exception e) {
        ServerOperationFailed sof = new ServerOperationFailed(e);
        throw sof;
    }
    }

    /**
     * Walks each day from CALENDAR_BEGIN through CALENDAR_END and picks the day's hours from its
     * date key, else its weekday key, else EVERYDAY. It then builds tb from the collected blocks.
     */
    private void createCachedTime() throws ServerOperationFailed {

    if (dLog.TRACE_INF) dLog.prn(2, "createCachedTime()");

    Vector  tbDays = new Vector();

    try {
        Calendar currCal;
        String  date, busHours;

        currCal = getCalendar();
        StringTokenizer st = new StringTokenizer(calendarBegin, "/");
        int  yy = Integer.parseInt(st.nextToken());
        int  mm = Integer.parseInt(st.nextToken());
        int  dd = Integer.parseInt(st.nextToken());
        currCal.set(yy, (mm - 1), dd, 0, 0, 0);
        // CALENDAR_END in the zero-padded form of getCurrentDate, so the walk can tell when it
        // has passed the end.
        st = new StringTokenizer(calendarEnd, "/");
        Calendar endCal = getCalendar();
        endCal.set(Integer.parseInt(st.nextToken()), (Integer.parseInt(st.nextToken()) - 1), Integer.parseInt(st.nextToken()));
        String  lastDate = getCurrentDate(endCal);

        date = getCurrentDate(currCal);
        // Increases just before each day that gets hours, so closed days get no number and
        // consecutive business days differ by one. An EVERYDAY of ';' still numbers the day but
        // adds no blocks.
        int dayCount = 0;

        boolean flag    = true;
        while (flag) {

        busHours= "";
        String  day = getDay(currCal);
        // Saved because fillTimeData moves currCal's time and possibly its date.
        Date currTime = currCal.getTime();

        // The end day itself is still processed, since the flag is tested only at the next pass.
        // The walk stops at the first date not before CALENDAR_END, whether or not it is written
        // zero-padded.
        if (date.compareTo(lastDate) >= 0)
            flag = false;

        // A date key matches only when written zero-padded, since date comes from getCurrentDate.
        // An empty date entry closes the day but, unlike the weekday branch, still falls through
        // to the restore and advance below.
        if (_busCal.containsKey(date)) {

            busHours = (String) _busCal.get(date);

            if (!busHours.equals("")) {
            dayCount++;
            fillTimeData (currCal, tbDays, busHours, dayCount);
            }

        } else if ( _busCal.containsKey(day) ) {

            busHours = (String) _busCal.get(day);

            // fillTimeData has not touched currCal here, so the loop can advance at once without
            // the restore.
            if (busHours.equals("")) {
            date = getNextDate(currCal);
            continue;
            } else {
            dayCount++;
            fillTimeData (currCal, tbDays, busHours, dayCount);
            }

        } else {
            dayCount++;
            busHours = (String) _busCal.get("EVERYDAY");
            fillTimeData(currCal, tbDays, busHours, dayCount);
        }

        // Matches only when the CALENDAR_END text in the file is zero-padded; the time recorded is
        // whatever fillTimeData last set.
        if (date.equals(calendarEnd))
            cachedEndTime = currCal.getTime().getTime();

        if (date.equals(calendarBegin))
            cachedStartTime = currCal.getTime().getTime();

        // Returns currCal to midnight of the current day, so the next day starts at 00:00 whatever
        // times were set above.
        currCal.setTime(currTime);

        date = getNextDate(currCal);
        }

        // Copies the blocks in walk order and rejects overlaps such as "09:00,12:00;11:00,14:00;",
        // which keeps tb ordered for the binary searches.
        tb = new TimeBlock[tbDays.size()];
        long prevEndTime = 0L;
        long prevTime = 0;

        for (int j=0; j<tbDays.size(); j++) {

        tb[j] = (TimeBlock) tbDays.elementAt(j);

        long startTime = tb[j].getStartTime()*1000l;

        if (startTime < prevEndTime) {
            ServerOperationFailed sof =
            new ServerOperationFailed(20005);
            sof.setParam(0, calendarName);
            sof.setParam(1, (new Date(startTime)).toString());
            throw sof;
        }

        prevEndTime = tb[j].getEndTime()*1000l;
        }

    } catch (Exception e) {
        ServerOperationFailed sof =
        new ServerOperationFailed(20003, e, calendarName);
            dLog.prn(20003, sof.getMessage());
        throw sof;
    } finally {
        // Runs on success too, so only tb and the zone fields outlive loading.
        tbDays = null;
        _busCal = null;
    }
    }

    /**
     * Applies a ';'-separated expression to startTime in milliseconds and returns the result. Each
     * token is a two-letter code, one separator character, a value and one closing character:
     * "BD(2)" gives code BD and value 2.
     */
    public static long computeTimerTime (long startTime, String expression,
                     String calName, String calDir)
        throws ServerOperationFailed {

    if (dLog.TRACE_INF) dLog.prn(2, "computeTimerTime( " + expression +
                     ", " + calName);

    if (expression == null) {
        throw new ServerOperationFailed(
            0,
            "method computeTimerTime requires a non-null expression"
          );
    }

    if (calName == null) {
        throw new ServerOperationFailed(
            0,
            "method computeTimerTime requires a non-null calName"
          );
    }

    if (calName.length() == 0)
        calName = DFLT_CALENDAR;

    long   timeInMillis = startTime;
    BusinessCalendar cal;
    // calendarName and calendarDir are static and read by loadCalendar, so they are set and the
    // calendar fetched under one class-wide lock; any calendar constructed while the lock is held
    // reads this directory.
    synchronized (BusinessCalendar.class) {
        calendarName = calName;
        calendarDir = calDir;
        cal = CalCacheMgr.getBusinessCalendar(calendarName);
    }

    // Checked after the lookup, so an empty expression still needs a loadable calendar; ";;"
    // passes this check and fails the token count below.
    if (expression.length() == 0)
        throw new ServerOperationFailed(20021);

    StringTokenizer strToken = new StringTokenizer(expression, ";");

    // No tokens in the expression
    if (strToken.countTokens() == 0)
        throw new ServerOperationFailed(20021);

    while (strToken.hasMoreTokens()) {
        String token = strToken.nextToken();
        String expr = token.substring(0,2).trim();
        String value = token.substring(3,(token.length()-1)).trim();

        // UC(name) switches to another cached calendar for the remaining tokens and keeps the time
        // so far; error messages keep using the static calendarName.
        if (expr.equals(USECALENDAR)) {
        synchronized (BusinessCalendar.class) {
            calendarDir = calDir;
            cal = CalCacheMgr.getBusinessCalendar(value);
        }
        continue;
        }

        // Order matters, because each step starts from the previous step's result.
        timeInMillis = cal.computeTime(timeInMillis, expr, value);
    }

    return timeInMillis;
    }


    /*
       This function assumes a properly initialized cached time for the Calendar
     */

    long computeTime(long timeInMillis, String expr, String value)
    throws ServerOperationFailed{

    if (dLog.TRACE_INF) dLog.prn(2, "computeTime( " + expr +
                     " ," + value + " )");

    // Dispatches on the code with currCal, in the calendar's zone, holding the input time. Most
    // branches set timeInMillis for the return at the end; BT, OT and CT return directly.
    int minutes = 0, seconds = 0, hours = 0;
    Calendar currCal = getCalendar();

    currCal.setTime(new Date(timeInMillis));

    try{
        if (expr.equals(ABSOLUTETIME)) {
        // AT; colon separated hours[:mins[:secs]]
        int strIndex = value.indexOf(":");
        int nxtIndex = value.indexOf(":", strIndex+1);
        int length = value.length();

        if (strIndex != -1) {
            if (nxtIndex != -1) {
            hours = Integer.parseInt(value.substring(0, strIndex));
            minutes= Integer.parseInt(value.substring((strIndex+1),
                                    nxtIndex));
            seconds = Integer.parseInt(
                    value.substring((nxtIndex+1), value.length()));
            } else {
            hours = Integer.parseInt(value.substring(0, strIndex));
            minutes = Integer.parseInt(value.substring((strIndex+1),
                                        length));
            }
        } else
            hours = Integer.parseInt(value);

        // Only the time of day changes: "17:30" gives 17,30,0 and "9" gives 9,0,0. A time earlier
        // than the input therefore moves backwards on the same date.
        currCal.set(currCal.get(Calendar.YEAR),
                currCal.get(Calendar.MONTH),
                currCal.get(Calendar.DATE),
                hours,
                minutes,
                seconds);

        timeInMillis = (currCal.getTime()).getTime(); // starting from zero millisecs
        } else if (expr.equals(BUSINESSDAYS)) {
        // BD
        int days = (new Integer(value)).intValue();

        // Saved because searchForBusinessDays returns the opening of the destination day. BD(0)
        // keeps the day of the first block ending after the input.
        hours = currCal.get(Calendar.HOUR_OF_DAY);
        minutes = currCal.get(Calendar.MINUTE);
        seconds = currCal.get(Calendar.SECOND);

        long destDayMillis = searchForBusinessDays(timeInMillis, days);

        // Keep the original time of day on the destination day
        currCal.setTime(new Date(destDayMillis));
        currCal.set(currCal.get(Calendar.YEAR),
                currCal.get(Calendar.MONTH),
                currCal.get(Calendar.DATE),
                hours,
                minutes,
                seconds);

        timeInMillis = (currCal.getTime()).getTime();
        } else if (expr.equals(BUSINESSTIME)) {
        // BT
        long busTime = durationInMillis(value);

        return searchForBusinessDuration(timeInMillis, busTime);
        } else if (expr.equals(OPENINGTIME)) {
        // Takes the block starting at or before the time, steps back to the first block with the
        // same day number and adds the duration in business time. OT(1:00) on a day opening at
        // 09:00 gives 10:00.
        int index = findBlockStartingBefore( (int) (timeInMillis/1000) );

        // Make sure we're talking about the same day
        int dayValue = tb[index].getDayValue();

        long openTime = 0;
        while (index>=0 && tb[index].getDayValue() == dayValue) {
            openTime = tb[index].getStartTimeMillis();
            index--;
        }

        return searchForBusinessDuration(openTime, durationInMillis(value) );
        } else if (expr.equals(CLOSINGTIME)) {
        // Takes the block ending after the time, steps forward to the day's last block and adds
        // the duration from its end. CT(-0:30) on a day closing at 17:00 gives 16:30.
        int index = findBlockEndingAfter( (int) (timeInMillis/1000) );

        // Make sure we're talking about the same day
        int dayValue = tb[index].getDayValue();

        long endTime = 0;
        while (index<tb.length && tb[index].getDayValue() == dayValue ) {
            endTime = tb[index].getEndTimeMillis();
            index++;
        }

        return searchForBusinessDuration(endTime, durationInMillis(value));

        } else if (expr.equals(RELATIVEDAYS)) {
        // RD
        int days = ( new Integer(value) ).intValue();
        // Plain calendar days, ignoring business hours; a negative value goes back.
        currCal.add(Calendar.DATE, days); // add days
        timeInMillis = ((currCal.getTime()).getTime());
        } else if (expr.equals(DAYSOFWEEK)) {
        // WD
        int day = ( new Integer (value) ).intValue();
        // Moves within the current week as the default locale starts it, so it may go backwards; 1
        // is Sunday and 7 is Saturday, as in Calendar.
        currCal.set(Calendar.DAY_OF_WEEK, day); // set the day of week
        timeInMillis = (currCal.getTime()).getTime();
        } else if (expr.equals(NEXTWEEKDAY)) {
        // WN
        int dayOfWeek = ( new Integer (value) ).intValue();
        // Always moves forward 1 to 7 days. From Wednesday (4), WN(2) adds 2-4+7 = 5 days to reach
        // Monday, and the same weekday moves a full week.
        int currDay = currCal.get(Calendar.DAY_OF_WEEK);

        if ( dayOfWeek > currDay) {
            currCal.add(Calendar.DATE, dayOfWeek - currDay);
            timeInMillis = currCal.getTime().getTime();
        } else {
            currCal.add(Calendar.DATE, dayOfWeek - currDay);
            currCal.add(Calendar.DATE, 7);
            timeInMillis = currCal.getTime().getTime();
        }
        } else if (expr.equals(RELATIVEMONTH)) {
        // RM
        int month = ( new Integer(value) ).intValue();
        currCal.add(Calendar.MONTH, month); // add months
        timeInMillis = ((currCal.getTime()).getTime());
        } else if (expr.equals(DAYOFMONTH)) {
        // DM
        int dayOfMonth = (new Integer(value)).intValue();

        // -1 gives the last day (for a 30-day month, 30 + -1 + 1 = 30) and -2 the day before. 0
        // also takes the else branch and gives 31, which the lenient calendar rolls to the 1st of
        // the next month.
        if (dayOfMonth>0) {
            currCal.set(Calendar.DATE, dayOfMonth);
        } else {
            /* add 1 because a positive dayOfMonth is 1-based, so -1 is last
               day. Also, dayOfMonth is negative, so we add to subtract.
            */
            currCal.set(Calendar.DATE, currCal.getActualMaximum(Calendar.DATE) + dayOfMonth + 1);
        }

        timeInMillis = (currCal.getTime()).getTime();

        } else if (expr.equals(DAYOFYEAR)) {
        // DY
        int dayOfYear = (new Integer(value)).intValue();

        // -1 gives the year's last day, day 365 or 366.
        if (dayOfYear > 0) {
            currCal.set(Calendar.DAY_OF_YEAR, dayOfYear);
        } else {
            /* add 1 because a positive dayOfYear is 1-based, so -1 is last
               day. Also, dayOfYear is negative, so we add to subtract.
            */
            currCal.set(Calendar.DAY_OF_YEAR, currCal.getActualMaximum(Calendar.DAY_OF_YEAR) + dayOfYear + 1);
        }

        timeInMillis = (currCal.getTime()).getTime();

        } else if (expr.equals(BUSINESSDAYOFMONTH)) {
        // BM
        int days = (new Integer(value)).intValue();
       int currYear = currCal.get(Calendar.YEAR);
       int currMonth = currCal.get(Calendar.MONTH);

       // BM(n) counts n-1 business days forward from midnight on the 1st, so BM(1) is the opening
       // of the first business day at or after it. BM(-n) starts at the 1st of the next month,
       // where the search lands on its first business day, and steps back n days, so BM(-1) is the
       // last business day of this month.
       if (days>0) {
        // Beginning of month
        days--;
       } else if  (days<0) {
        // End of month
        if (currMonth >= Calendar.DECEMBER) {
               currYear++;
               currMonth=Calendar.JANUARY;
        } else {
           currMonth++;
        }
       } else {
        throw new  ServerOperationFailed (20019, BUSINESSDAYOFMONTH);
       }

       currCal.set(currYear,currMonth,1,0,0,0);
       timeInMillis = (currCal.getTime()).getTime();
       timeInMillis = searchForBusinessDays(timeInMillis, days);

        } else if (expr.equals(BUSINESSDAYOFYEAR)) {
        // BY
        int days = (new Integer(value)).intValue();

        // BY mirrors BM: positive values count from the year's start, and negative values count
        // back from next year's first business day.
        if (days>0) {
            currCal.set(currCal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        // Beginning of year
            days--;
        } else if (days<0) {
            // Must use next year's January
            currCal.set(currCal.get(Calendar.YEAR)+1, Calendar.JANUARY, 1, 0, 0, 0);
        } else {
            throw new ServerOperationFailed(20019, BUSINESSDAYOFYEAR);
        }

        timeInMillis = (currCal.getTime()).getTime();
        timeInMillis = searchForBusinessDays(timeInMillis, days);

        } else {
        // throw an exception
        ServerOperationFailed sof =
            new ServerOperationFailed(20020, expr);
        throw sof;
        }

    } catch (Exception e) {
        // Every failure, including 20019 and 20020 above and alerts from the searches, surfaces as
        // 20004 with the code and value.
        ServerOperationFailed sof =
        new ServerOperationFailed(20004, e);
        sof.setParam(0, expr);
        sof.setParam(1, value);
        dLog.prn(0, sof.getMessage());
        throw sof;
    }

    return timeInMillis;

    }

    /**
     * Binary search on start times in seconds: returns the last block starting at or before
     * searchDate, or 0 when it precedes every block. For starts 100, 200, 300 and a search of 250,
     * middle 1 moves low to 1, middle 2 moves high to 2, and the result is 1.
     */
    private int findBlockStartingBefore(int searchDate) throws Exception {
        int low = 0;
        int high = tb.length;
        int middle;

         // This should have been trapped during loading and initialization
        if (tb==null)
            alertAdministrator("Calendar Not Initialized");

        while (high - low > 1) {
            middle = (low+high)/2;
            if (searchDate < tb[middle].getStartTime()) {
                high = middle;
            } else {
            low = middle;
            }
        }

        return low;
    }

    /**
     * Returns the first block whose end is strictly after searchDate, so a block ending exactly
     * then is skipped. For ends 150, 250, 350: 100 gives 0, 250 gives 2, and 400 raises the alert.
     */
    private int findBlockEndingAfter(int searchDate) throws Exception {

        int  low = 0;
        int  high = tb.length;
        int  middle;

        // This should have been trapped during loading and initialization
        if (tb==null)
            alertAdministrator("Calendar Not Initialized");

        while (high - low > 1) {
            middle = (low+high)/2;
            int testValue = 9999;
            if (high<tb.length)
                testValue = tb[high].getEndTime();
            if (searchDate < tb[middle].getEndTime()) {
                high = middle;
            } else {
                low  = middle;
            }
        }

        // The loop leaves low at the last block ending at or before searchDate (or 0) and high
        // just after it, so the answer is low when even that block ends later, else high.
        if (tb[low].getEndTime() > searchDate)
            return low;
        else if (high<tb.length)
            return high;
        else {
            alertAdministrator("findBlockEndingAfter");
            return 0;
        }

    }

    /**
     * Adds duration in business milliseconds, counting only inside blocks. With blocks 09-12 and
     * 13-17, 11:00 plus 3 hours uses 1 hour to 12:00 and 2 from 13:00, giving 15:00. A start in a
     * gap counts from the next opening, and zero or negative durations search backwards.
     */
    private long searchForBusinessDuration(long startMillis, long duration)
    throws Exception {

        int   index;

        if ( duration>0 ) {
            index = findBlockEndingAfter( (int) (startMillis/1000) );

            // Block can't end before the searchTime
            if (tb[index].getEndTimeMillis() < startMillis)
                alertAdministrator("searchForBusinessDuration");

            // How much time is left in the block? (could be the whole block)
            if (startMillis > tb[index].getStartTimeMillis()) {
                long millisLeftInBlock = tb[index].getEndTimeMillis() - startMillis;
                // With >=, an exact fit stays at the block's closing: 11:00 plus 1 hour gives
                // 12:00, not the next opening.
                if ( millisLeftInBlock >= duration )
                    return startMillis  + duration;
                else {
                    duration -= millisLeftInBlock;
                    // alertAdministrator always throws, so running past the last block ends the
                    // search with 20006.
                    index++;

                    // Something's wrong if we hit the end.
                    if (index>=tb.length)
                        alertAdministrator("searchForBusinessDuration");
                }
            }

            while (duration > 0) {
                // See if this block is the one
                long millisInBlock = tb[index].getEndTimeMillis() - tb[index].getStartTimeMillis();
                if (millisInBlock>=duration)
                    return tb[index].getStartTimeMillis() + duration;
                else {
                    duration -= millisInBlock;
                    index++;

                    // Something's wrong if we hit the end.
                    if (index>=tb.length)
                        alertAdministrator("searchForBusinessDuration");
                }
            }
        } else {
            // Search backwards for a non-positive duration
            index = findBlockStartingBefore( (int) (startMillis/1000) );

            // Reverse direction
            duration = -duration;

           // How much time is left in the block? (could be the whole block)
            if (startMillis < tb[index].getEndTimeMillis()) {
                // Backwards, 14:00 minus 3 hours goes 1 hour back to 13:00 and 2 more from 12:00,
                // giving 10:00.
                long millisLeftInBlock = startMillis - tb[index].getStartTimeMillis();
                // With strict >, an exact fit goes to the previous closing: 14:00 minus 1 hour
                // gives 12:00, not 13:00. A zero duration keeps a time after an opening, but moves
                // a time at an opening or in a gap back to the previous closing.
                if ( millisLeftInBlock > duration )
                    return startMillis  - duration;
                else {
                    duration -= millisLeftInBlock;
                    index--;

                    // Something's wrong if we hit the end.
                    if (index<0)
                        alertAdministrator("searchForBusinessDuration");
                }
            }

            while (duration >= 0) {
                // See if this block is the one
                long millisInBlock = tb[index].getEndTimeMillis() - tb[index].getStartTimeMillis();
                if (millisInBlock>duration)
                    return tb[index].getEndTimeMillis() - duration;
                else {
                    duration -= millisInBlock;
                    index--;

                    // Something's wrong if we hit the end.
                    if (index<0)
                        alertAdministrator("searchForBusinessDuration");
                }
            }

        }

        // alertAdministrator always throws, so the return below never runs.
        alertAdministrator("searchForBusinessDuration");

        return 0;
    }

    /**
     * Returns the opening, in milliseconds, of the business day that lies days day-numbers from
     * the day of the first block ending after startMillis. A start after a day's last block
     * already counts from the next business day: with hours ending 17:00, BD(1) from Monday 18:00
     * lands on Wednesday.
     */
    private long searchForBusinessDays(long startMillis, long days) throws Exception {

    int   index = findBlockEndingAfter( (int) (startMillis/1000) );
    int dayValue = tb[index].getDayValue();

    // This algorithm skips a day without counting it if it has no active business hours.
    // This allows EVERYDAY to be filled in without necessitating a null value for every
    // day in which one doesn't have regular business hours.

    while (days>0) {
        index++;
        // Something's wrong if we hit the end.
        if (index>=tb.length)
        alertAdministrator("Positive Business Days");

        // Only a change of day number counts, so several blocks on one day count once.
        if ( tb[index].getDayValue() > dayValue) {
        days--;
        dayValue = tb[index].getDayValue();
        }

    }

        while (days<0) {
        index--;
        // Something's wrong if we hit the end.
        if (index<0)
        alertAdministrator("Negative Business Days");

        if (tb[index].getDayValue() < dayValue) {
        days++;
        dayValue = tb[index].getDayValue();
        }

    }

    // set index at first block of the day
    while ( (index>0) && tb[index-1].getDayValue() == dayValue )
        index--;

    return tb[index].getStartTime()*1000L;
    }

    /**
     * Builds a new GregorianCalendar on each call with a raw offset of timeZone minutes (-330
     * gives -19,800,000 ms), which is 0 until TIMEZONE is parsed. When both DST dates were read,
     * it adds a yearly rule on those month/day pairs at 01:00 wall time, saving DSTOffSet minutes;
     * the parsed years are not used.
     */
    public Calendar getCalendar() {

    SimpleTimeZone tZone = new SimpleTimeZone((timeZone*60)*1000, "");

    if (DSTStart != null &&
        DSTEnd   != null) {

        StringTokenizer st = new StringTokenizer(DSTStart, "/");

        int  yy = Integer.parseInt(st.nextToken());
        int  mm = Integer.parseInt(st.nextToken());
        int  dd = Integer.parseInt(st.nextToken());

        tZone.setStartRule((mm-1), dd, 3600000);

        st = new StringTokenizer(DSTEnd, "/");

        yy = Integer.parseInt(st.nextToken());
        mm = Integer.parseInt(st.nextToken());
        dd = Integer.parseInt(st.nextToken());

        tZone.setEndRule((mm-1), dd, 3600000);

        tZone.setDSTSavings(DSTOffSet*60*1000);

    Calendar cal = new GregorianCalendar (tZone);

        return cal;

    } else {

    Calendar cal = new GregorianCalendar(tZone);

        return cal;
    }
    }

    /**
     * Formats the date as zero-padded yyyy/mm/dd, the form that date keys need and that the walk's
     * string comparison relies on.
     */
    private String getCurrentDate(Calendar cal) {

    StringBuffer  sb = new StringBuffer();
    sb.append(cal.get(Calendar.YEAR));

    int  month  = cal.get(Calendar.MONTH) + 1;
    String mon = "";
    if (month <= 9)
        mon = getMonth(month);
    else
    mon = Integer.toString(month);

    String date = "";
    if (cal.get(Calendar.DATE) <= 9)
        date = getDate(cal.get(Calendar.DATE));
    else
        date = Integer.toString(cal.get(Calendar.DATE));

    sb.append("/").append(mon).append("/").append(date);

    String currDay = sb.toString();

    return currDay;
    }

    /**
     * Moves cal one day ahead, with the lenient calendar rolling over month and year ends, and
     * returns the new date in getCurrentDate's format; some callers use it only for the move.
     */
    private String getNextDate(Calendar cal) {

    cal.set(Calendar.DATE,
            cal.get(Calendar.DATE) + 1);

    StringBuffer  sb = new StringBuffer();
    int  month  = cal.get(Calendar.MONTH) + 1;

    String mon = "";
    if (month <= 9)
        mon = getMonth(month);
    else
        mon = Integer.toString(month);

    String date = "";
    if (cal.get(Calendar.DATE) <= 9)
        date = getDate(cal.get(Calendar.DATE));
    else
        date = Integer.toString(cal.get(Calendar.DATE));

    sb.append(cal.get(Calendar.YEAR));
    sb.append("/").append(mon).append("/").append(date);

    String nextDay = sb.toString();

    return nextDay;

   }

   /**
    * Uppercase names that must match the weekday keys in the file; DAY_OF_WEEK runs from 1
    * (Sunday) to 7.
    */
   private String getDay(Calendar currCal) {

     int day = currCal.get(Calendar.DAY_OF_WEEK);

     String[] days = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

     return days[day-1];

   }

   /**
    * Padding for 1 to 9 only; callers use Integer.toString above 9.
    */
   private String getDate(int date) {

     String[] dates = { "01", "02", "03", "04",
            "05", "06", "07", "08", "09"
          };

     return dates[date - 1];
   }

   private String getMonth(int mon) {

     String[] months = { "01", "02", "03", "04",
             "05", "06", "07", "08", "09"
           };

     return months[mon - 1];
   }

    /**
     * Parses h, h:m or h:m:s into milliseconds, with a leading '-' negating every part. "-1:30"
     * gives ((1*60)+30)*60000 = 5,400,000, negated to -5,400,000; "2:15:30" gives 8,130,000.
     */
    private long durationInMillis(String timeValue) {

    int strIndex = timeValue.indexOf(":");
    int nxtIndex = timeValue.indexOf(":", strIndex+1);
    int length = timeValue.length();
    long hours = 0, minutes = 0, seconds = 0;
    long totalTime = -1;

    if (strIndex != -1) {

        if (nxtIndex != -1) {

        hours = Long.parseLong(timeValue.substring(0, strIndex));
        minutes = Long.parseLong (
                  timeValue.substring((strIndex+1), nxtIndex));
        seconds = Long.parseLong(
                  timeValue.substring((nxtIndex+1), timeValue.length()));
        } else {

        hours = Long.parseLong(timeValue.substring(0, strIndex));
        minutes = Long.parseLong(
                  timeValue.substring((strIndex+1), length));
        }
    } else
        hours = Long.parseLong(timeValue);

    if (timeValue.startsWith("-")) {
        totalTime = ((-1 * hours * 60) + minutes) * 60 * 1000 + (seconds * 1000);
        totalTime *= -1;
    } else {
        totalTime = (hours * 60 + minutes)* 60 * 1000 + (seconds * 1000);
    }

    return totalTime;

    }

    /**
     * Never returns: it always throws 20006 with the calendar name and the failing place, so its
     * callers treat a call as the end of that path.
     */
    private void alertAdministrator(String expr) throws ServerOperationFailed {

    ServerOperationFailed sof = new ServerOperationFailed(20006);
    sof.setParam(0, calendarName);
    sof.setParam(1, expr);
    throw sof;

    }

    /**
     * Returns true or throws 20005 with the calendar name and the offending value as parameters.
     */
    private boolean validateCalendar(Properties props) throws ServerOperationFailed {

    if (dLog.TRACE_INF) dLog.prn(2, "validateCalendar(props)");

    String value = "";

    try {

        if (props != null) {

        // check to see if values don't end with a ';'
        Enumeration enumeration = props.elements();
        while ( enumeration.hasMoreElements()) {
            value = (String) enumeration.nextElement();

            if (!value.endsWith(";"))
            throw new ServerOperationFailed(20005);
        }

        // keys must be correct
        enumeration = props.keys();
        while (enumeration.hasMoreElements()) {

            // Keys starting with '2' (a year) need '/' at indexes 4 and 7, as in yyyy/mm/dd. For
            // CALENDAR_BEGIN and CALENDAR_END the values, still ending in ';', are checked
            // instead.
            value = (String) enumeration.nextElement();
            if (value.equals("CALENDAR_END"))
            value = (String) props.get("CALENDAR_END");

            if (value.equals("CALENDAR_BEGIN"))
            value = (String)props.get("CALENDAR_BEGIN");

            if ((value.charAt(0) == '2') && // if year
                ((value.charAt(4) != '/') ||
                    (value.charAt(7) != '/')))
            throw new ServerOperationFailed(20005);
        }

        // Check to see if the EVERYDAY line exists
        if ( (value=props.getProperty("EVERYDAY")) == null) {
            // Set to the missing key's name so that the error names it.
            value = "EVERYDAY";
            throw new ServerOperationFailed(20005);
        }

        // check to see if timezone exist
        if ( (value=props.getProperty("TIMEZONE")) == null) {
            value  = "TIMEZONE";
            throw new ServerOperationFailed(20005);
        }

        // check to see if CALENDAR_BEGIN exists
        if ( (value=props.getProperty("CALENDAR_BEGIN")) == null) {
            value = "CALENDAR_BEGIN";
            throw new ServerOperationFailed(20005);
        }

        // check to see if CALENDAR_END exists
        if ( (value=props.getProperty("CALENDAR_END")) == null) {
            value = "CALENDAR_END";
            throw new ServerOperationFailed(20005);
        }

        }

    } catch ( ServerOperationFailed sof) {

        sof.setParam(0, calendarName);
        sof.setParam(1, value);
        dLog.prn(0, sof.getMessage());
        throw sof;
    }

    return true;

    }
  }
