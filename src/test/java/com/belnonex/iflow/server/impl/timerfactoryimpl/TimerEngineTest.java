package com.belnonex.iflow.server.impl.timerfactoryimpl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Timers are queued by due time, and business time follows the shipped calendar. */
class TimerEngineTest {

    private static TimedEvent timer(long id, long due) {
        TimedEvent te = new TimedEvent();
        te.timerInstanceId = id;
        te.realTimeInMillis = due;
        return te;
    }

    @Test
    void timersComeOutInDueOrderWithGapsToTheirPredecessor() throws Exception {
        TimerEngine engine = new TimerEngine(null);
        engine.timerThread = new Thread(() -> { });   // postEvent wakes it for a new head
        engine.postEvent(timer(1, 300));
        engine.postEvent(timer(2, 100));
        engine.postEvent(timer(3, 200));
        engine.postEvent(timer(4, 400));

        StringBuilder order = new StringBuilder();
        for (Enumeration e = engine.getAllTimedEvents(); e.hasMoreElements();) {
            TimedEvent te = (TimedEvent) e.nextElement();
            order.append(te.timerInstanceId).append(':').append(te.deltaTimeInMillis).append(' ');
        }
        assertEquals("2:0 3:100 1:100 4:100 ", order.toString());
        assertEquals(2, engine.retrieveEvent().timerInstanceId);

        engine.removeEvent(engine.retrieveEvent());
        assertEquals(3, engine.retrieveEvent().timerInstanceId);
    }

    private static long utc(int y, int m, int d, int h, int min) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, m - 1, d, h, min, 0);
        return c.getTimeInMillis();
    }

    @Test
    void businessTimeSkipsWeekendsHolidaysAndTheLunchBreak() throws Exception {
        // Friday 16:00: one business hour left that day, the next one on Monday at 09:00.
        assertEquals(utc(2026, 12, 21, 10, 0),
            BusinessCalendar.computeTimerTime(utc(2026, 12, 18, 16, 0), "BT(2)", "Default", "config/calendars"));
        // Thursday 24 December: Christmas, Saturday and Sunday are closed, so one business day
        // later is Monday at the same time of day.
        assertEquals(utc(2026, 12, 28, 10, 0),
            BusinessCalendar.computeTimerTime(utc(2026, 12, 24, 10, 0), "BD(1)", "Default", "config/calendars"));
        // 11:30 plus one business hour runs over the 12:00-13:00 break.
        assertEquals(utc(2026, 12, 22, 13, 30),
            BusinessCalendar.computeTimerTime(utc(2026, 12, 22, 11, 30), "BT(1)", "Default", "config/calendars"));
    }

    @Test
    void businessTimeEndingWithItsBlockEndsAtTheBlockEnd() throws Exception {
        // Friday 16:00 plus the one business hour left that day is 17:00, the closing time.
        assertEquals(utc(2026, 12, 18, 17, 0),
            BusinessCalendar.computeTimerTime(utc(2026, 12, 18, 16, 0), "BT(1)", "Default", "config/calendars"));
    }

    @Test
    void aCalendarOfFourYearsHasBusinessDaysToItsEnd(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("FourYears.cal"), "TIMEZONE=+00:00;\nCALENDAR_BEGIN=2026/01/01;\n"
            + "CALENDAR_END=2029/12/31;\nEVERYDAY=09:00,17:00;\n");
        assertEquals(utc(2029, 6, 2, 10, 0),
            BusinessCalendar.computeTimerTime(utc(2029, 6, 1, 10, 0), "BD(1)", "FourYears", dir.toString()));
    }
}
