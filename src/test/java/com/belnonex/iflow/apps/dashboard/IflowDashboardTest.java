/*
 * Feeds IflowDashboard.getValue statistics lines and checks where the parsed numbers land in a row
 * of a chart table model.
 */
package com.belnonex.iflow.apps.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class IflowDashboardTest {

  @Test
  void statisticsRecordsFillTheChartModels() {
    DefaultTableModel threads = new DefaultTableModel(1, 9);
    // With two numbers after the label, 4 goes to column 1 and 2 to column 3, both as Double.
    assertTrue(IflowDashboard.getValue("***** Event Dispatcher Threads Started = 4, Active = 2", "Event Dispatcher", threads, 1));
    assertEquals(4.0, threads.getValueAt(0, 1));
    assertEquals(2.0, threads.getValueAt(0, 3));

    DefaultTableModel memory = new DefaultTableModel(1, 5);
    // One number fills only column 1, leaving column 3 null.
    assertTrue(IflowDashboard.getValue("***** Current Memory Used = 23.5 MB", "Current Memory Used", memory, 1));
    assertEquals(23.5, memory.getValueAt(0, 1));
    assertNull(memory.getValueAt(0, 3));

    // A line without the label returns false and leaves the model as it was.
    assertFalse(IflowDashboard.getValue("***** Free Memory = 40.1 MB", "Current Memory Used", memory, 1));
    assertEquals(23.5, memory.getValueAt(0, 1));

    // A non-numeric value is not caught, so NumberFormatException reaches the caller.
    assertThrows(NumberFormatException.class,
        () -> IflowDashboard.getValue("***** Users Logged In = none", "Users Logged In", new DefaultTableModel(1, 5), 1));
  }
}
