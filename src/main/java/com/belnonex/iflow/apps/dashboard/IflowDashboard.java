/*
 * Runs a control window that either starts six worker threads from a settings file ("startup") or
 * only watches their output ("monitor"), and tails their log files into a text area and six
 * one-row table models. main stores the mode and the settings path in static fields, which the
 * constructor needs, then builds the frame. When the window opens, getServerLogs runs once and
 * then every five seconds from logTimer. It reads bytes past a saved offset per log, shows plain
 * lines, lights log buttons on ready messages and parses stats records into the models through
 * getValue.
 */
package com.belnonex.iflow.apps.dashboard;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.SystemEnvironment;

import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class IflowDashboard extends JFrame {

  /**
   * Set by main before the frame is built; the constructor, getServerLogs and the window-open
   * handler all read option, so building the frame without main first leaves it null and the
   * constructor fails at its first comparison.
   */
  static String option; // "startup" or "monitor"
  static String twfIni; // twf.ini file name

  /**
   * startServices and getServerLogs call setOutput on this with a log file name and the recycle
   * setting.
   */
  static DebugLog dLog = new DebugLog("IflowDashboard");

  /**
   * Starts as property keys; the constructor overwrites each entry with that key's value from the
   * settings file, which is the log path, or null when the key is missing. Index 5 is the server
   * log.
   */
  private String[] iflowLogName = {"DBAdapterLogFile", "DIRAdapterDebugFile", "DMSAdapterDebugFile", "DDAdapterDebugFile", "SMTPAdapterDebugFile", "TWFServerLogFile"};
  /**
   * Same order as iflowLogName; each entry becomes the configured display name, or keeps the key
   * text when the property is absent.
   */
  private String[] adapterName = {"DBAdapterName", "DIRAdapterName", "DMSAdapterName", "DDAdapterName", "SMTPAdapterName", "TWFServerName"};

  /**
   * Each model has one row and is filled only by getValue; values land in odd columns (1, 3, 5,
   * 7), two apart per value on a record.
   */
  private TableModel memoryData;
  private TableModel userData;
  private TableModel processData;
  private TableModel dispatchData;
  private TableModel notifyData;
  private TableModel dbconData;

  /**
   * Byte offset already consumed in each log; 0 means the log has not been read yet, so the next
   * read tails its last 5000 bytes instead.
   */
  private long[] iflowLogLength = {0, 0, 0, 0, 0, 0};
  /**
   * Slots 0 to 5 hold the threads made by startServices in iflowLogName order; they stay null
   * until that runs, so stopping requires a prior start.
   */
  private Thread adapter[] = new Thread[7];

  //Construct the frame
  public IflowDashboard() {
    //{{INIT_CONTROLS
    getContentPane().setLayout(null);
    getContentPane().setFont(new Font("Dialog", Font.BOLD, 14));
    setSize(1024, 750);
    setVisible(false);
    start.setLabel("StartServices");
    getContentPane().add(start);
    // In monitor mode nothing is launched from here, so the start button is greyed and disabled
    // for the life of the window.
    if (option.equalsIgnoreCase("monitor")) {
      start.setBackground(Color.lightGray);
      start.setEnabled(false);
    }
    start.setBounds(20, 20, 170, 30);
    stop.setLabel("StopServices");
    getContentPane().add(stop);
    stop.setEnabled(false);
    stop.setBackground(Color.lightGray);
    stop.setBounds(20, 60, 170, 30);
    exit.setLabel("Exit");
    getContentPane().add(exit);
    exit.setBackground(Color.green);
    exit.setBounds(20, 100, 170, 30);
    getContentPane().add(log1);
    log1.setBounds(732, 204, 80, 24);
    getContentPane().add(log2);
    log2.setBounds(732, 240, 80, 24);
    getContentPane().add(log3);
    log3.setBounds(732, 276, 80, 24);
    getContentPane().add(log4);
    log4.setBounds(732, 312, 80, 24);
    getContentPane().add(log5);
    log5.setBounds(732, 348, 80, 24);
    getContentPane().add(log6);
    log6.setBounds(732, 384, 80, 24);
    getContentPane().add(logFile1);
    logFile1.setBounds(828, 204, 176, 24);
    getContentPane().add(logFile2);
    logFile2.setBounds(828, 240, 176, 24);
    getContentPane().add(logFile3);
    logFile3.setBounds(828, 276, 176, 24);
    getContentPane().add(logFile4);
    logFile4.setBounds(828, 312, 176, 24);
    getContentPane().add(logFile5);
    logFile5.setBounds(828, 348, 176, 24);
    getContentPane().add(logFile6);
    logFile6.setBounds(828, 384, 176, 24);
    getContentPane().add(logFile7);
    logFile7.setBounds(828, 420, 176, 24);
    pause.setLabel("Pause");
    getContentPane().add(pause);
    pause.setBounds(444, 696, 84, 24);
    getContentPane().add(version);
    version.setFont(new Font("SansSerif", Font.ITALIC, 18));
    version.setBounds(228, 96, 108, 36);
    getContentPane().add(build);
    build.setFont(new Font("SansSerif", Font.ITALIC, 18));
    build.setBounds(336, 96, 176, 36);
    if (option.equalsIgnoreCase("monitor"))
      ServerLogs.setText("Scanning log files...");
    getContentPane().add(ServerLogs);
    ServerLogs.setBackground(Color.lightGray);
    ServerLogs.setFont(new Font("MonoSpaced", Font.PLAIN, 12));
    ServerLogs.setBounds(0, 540, 1020, 150);
    iflowLogo.setIcon(new ImageIcon("iflowlogo.gif"));
    getContentPane().add(iflowLogo);
    iflowLogo.setBounds(225, 0, 200, 78);
    Title.setText("Server Dashboard");
    getContentPane().add(Title);
    Title.setFont(new Font("Dialog", Font.BOLD, 50));
    Title.setBounds(450, 30, 438, 60);
    threshLabel.setText("Memory Threshold");
    getContentPane().add(threshLabel);
    threshLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    threshLabel.setBounds(264, 348, 144, 18);
    memLabel.setText("Maximum Heap Size");
    getContentPane().add(memLabel);
    memLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    memLabel.setBounds(24, 348, 204, 12);
    dispLabel.setText("Dispatcher Events");
    getContentPane().add(dispLabel);
    dispLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    dispLabel.setBounds(504, 348, 162, 13);
    notifLabel.setText("    Notification Events");
    getContentPane().add(notifLabel);
    notifLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    notifLabel.setBounds(492, 156, 156, 12);
    Memory.setTitle("Memory In Use    Free");
    Memory.setShowLegend(false);
    Memory.setStyle(1);
    getContentPane().add(Memory);
    Memory.setFont(new Font("SansSerif", Font.BOLD, 12));
    Memory.setBounds(12, 360, 180, 108);
    Threads.setTitle("Threads Started   Active  Queue  Bucket");
    Threads.setShowLegend(false);
    Threads.setStyle(1);
    getContentPane().add(Threads);
    Threads.setFont(new Font("SansSerif", Font.BOLD, 12));
    Threads.setBounds(456, 360, 240, 108);
    Notify.setTitle("Threads Started      Active    Queue");
    Notify.setShowLegend(false);
    Notify.setStyle(1);
    getContentPane().add(Notify);
    Notify.setFont(new Font("SansSerif", Font.BOLD, 12));
    Notify.setBounds(456, 168, 228, 108);
    DBConnections.setTitle("DBConnections       Active");
    DBConnections.setShowLegend(false);
    DBConnections.setStyle(1);
    getContentPane().add(DBConnections);
    DBConnections.setFont(new Font("SansSerif", Font.BOLD, 12));
    DBConnections.setBounds(240, 168, 180, 108);
    Users.setTitle("Users:  Logged In   Active");
    Users.setShowLegend(false);
    Users.setStyle(1);
    getContentPane().add(Users);
    Users.setFont(new Font("SansSerif", Font.BOLD, 12));
    Users.setBounds(12, 168, 180, 108);
    Processes.setTitle("Processes Active    Purged");
    Processes.setShowLegend(false);
    Processes.setStyle(1);
    getContentPane().add(Processes);
    Processes.setFont(new Font("SansSerif", Font.BOLD, 12));
    Processes.setBounds(240, 360, 180, 108);
    LogLabel.setText("i-Flow Server and Adapters Consolidated Log");
    getContentPane().add(LogLabel);
    LogLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    LogLabel.setBounds(300, 516, 336, 24);
    //}}


    //{{REGISTER_LISTENERS
    SymWindow aSymWindow = new SymWindow(this);
	addWindowListener(aSymWindow);
    SymMouse aSymMouse = new SymMouse(this);
    start.addMouseListener(aSymMouse);
    stop.addMouseListener(aSymMouse);
    exit.addMouseListener(aSymMouse);
    log1.addMouseListener(aSymMouse);
    log2.addMouseListener(aSymMouse);
    log3.addMouseListener(aSymMouse);
    log4.addMouseListener(aSymMouse);
    log5.addMouseListener(aSymMouse);
    log6.addMouseListener(aSymMouse);
    pause.addMouseListener(aSymMouse);
    //}}

    Properties sysSettings = null;
    // The settings file is a plain key=value properties file; its path comes from the second
    // command-line argument.
    try {
      FileInputStream iStream = new FileInputStream(twfIni);
      sysSettings = new Properties();
      sysSettings.load(iStream);
      iStream.close();
    }
    catch (Exception e) {
      ErrorMessage.errorExit(10164, e);
    }

    version.setText("Version=" + sysSettings.getProperty("Version"));
    build.setText("Build=" + sysSettings.getProperty("Build"));

    // After this loop iflowLogName holds paths and adapterName holds display names. Monitor mode
    // assumes every log is live at first, while startup mode marks all of them inactive until
    // their ready lines appear.
    for (int i = 0; i < iflowLogName.length; i++) {
      iflowLogName[i] = sysSettings.getProperty(iflowLogName[i]);
      String realName = sysSettings.getProperty(adapterName[i]);
      if (realName != null) adapterName[i] = realName;

      // "InActive" here is not "Active", so setLogButton treats it as inactive.
      if (option.equalsIgnoreCase("monitor")) setLogButton(i, "Active");
      else setLogButton(i, "InActive");
    }

    // Column counts match the highest column getValue writes: memory uses 1 and 3, dispatcher up
    // to 7 of 9, notification up to 5 of 7.
    memoryData = new DefaultTableModel(1, 5);
    Memory.setModel(memoryData);

    userData = new DefaultTableModel(1, 5);
    Users.setModel(userData);

    processData = new DefaultTableModel(1, 5);
    Processes.setModel(processData);

    dispatchData = new DefaultTableModel(1, 9);
    Threads.setModel(dispatchData);

    notifyData = new DefaultTableModel(1, 7);
    Notify.setModel(notifyData);

    dbconData = new DefaultTableModel(1, 5);
    DBConnections.setModel(dbconData);
  }

  //Construct the frame
  public IflowDashboard(String sTitle) {
    this();
    setTitle(sTitle);
  }

  //Main method
  public static void main(String args[]) {
    // args[0] must be the mode word, compared without case; args[1] must be the settings path.
    option = args[0];
    if (!option.equalsIgnoreCase("startup") && !option.equalsIgnoreCase("monitor"))
      ErrorMessage.errorExit("IflowDashboard requires the twf.ini file name as the first parameter.");

    twfIni = args.length > 1 ? args[1] : null;
    if (twfIni == null)
      ErrorMessage.errorExit("IflowDashboard requires the twf.ini file name as the second parameter.");

    try {

      //Set System L&F
      try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e) {
        ErrorMessage.errorExit("Error setting LookAndFeel for IflowDashBoard application. " + e);
      }

      // option and twfIni are assigned above before this, as the constructor requires.
      new IflowDashboard("IflowDashboard Session").setVisible(true);
    }

    catch (Throwable t) {
      ErrorMessage.errorExit("Unable to initiate IflowDashboard application. " + t);
    }
  }

  public void addNotify() {

    // super.addNotify creates the native peer; the flag makes every later call return right after
    // it.
    getSize();

    super.addNotify();

    if (frameSizeAdjusted)
      return;

    frameSizeAdjusted = true;
  }

  //{{DECLARE_CONTROLS
  boolean frameSizeAdjusted = false;
  Button start = new Button();
  Button stop = new Button();
  Button exit = new Button();
  Button log1 = new Button();
  Button log2 = new Button();
  Button log3 = new Button();
  Button log4 = new Button();
  Button log5 = new Button();
  Button log6 = new Button();
  JLabel logFile1 = new JLabel();
  JLabel logFile2 = new JLabel();
  JLabel logFile3 = new JLabel();
  JLabel logFile4 = new JLabel();
  JLabel logFile5 = new JLabel();
  JLabel logFile6 = new JLabel();
  JLabel logFile7 = new JLabel();
  Button pause = new Button();
  JLabel version = new JLabel();
  JLabel build = new JLabel();
  TextArea ServerLogs = new TextArea();
  JLabel iflowLogo = new JLabel();
  JLabel Title = new JLabel();
  JLabel threshLabel = new JLabel();
  JLabel memLabel = new JLabel();
  JLabel dispLabel = new JLabel();
  JLabel notifLabel = new JLabel();
  JChart Memory = new JChart();
  JChart Threads = new JChart();
  JChart Notify = new JChart();
  JChart DBConnections = new JChart();
  JChart Users = new JChart();
  JChart Processes = new JChart();
  JLabel LogLabel = new JLabel();
  SymAction lSymAction = new SymAction();
  /**
   * javax.swing.Timer delivers its actions on the event dispatch thread, so each getServerLogs
   * pass, and its table and text updates, runs there every 5000 ms once started in the window-open
   * handler.
   */
  Timer logTimer = new Timer(5000, lSymAction);
  //}}

  void exitApplication(String source) {
    // The Exit button passes "exit" and asks first; the window close passes "close". reply starts
    // at 0, which is JOptionPane.YES_OPTION, so any source other than "exit" shuts down without a
    // dialog.
    try {
      int reply = 0;
      if (source.equals("exit"))
        reply = JOptionPane.showConfirmDialog(this, "Do you really want to exit?", "IfowDashboard Application - Exit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

      if (reply == JOptionPane.YES_OPTION || source.equals("close")) {
        this.setVisible(false); // hide the Frame
        dispose(); // free the system resources
        System.out.println("IflowDashboard normal shutdown complete.");
        System.exit(0);
      }
    }
    catch (Exception e) {
      ErrorMessage.errorExit("Unable to shutdown IflowDashboard application. " + e);
    }
  }


  //{{REGISTER_LISTENER_CLASSES
  static class SymWindow extends WindowAdapter {
    private final IflowDashboard owner;
    SymWindow(IflowDashboard owner) {
      this.owner = owner;
    }
    public void windowOpened(WindowEvent event) {
      Object object = event.getSource();
      if (object == owner)
        owner.IflowDashboard_windowOpened(event);
    }

		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if (object == owner)
				owner.IflowDashboard_windowClosing(event);
		}
	}

	void IflowDashboard_windowClosing(WindowEvent event)
	{
		IflowDashboard_windowClosing_Interaction1(event);
	}

	void IflowDashboard_windowClosing_Interaction1(WindowEvent event)
	{
		try {
			exitApplication("close");
		} catch (Exception e) {ErrorMessage.errorExit("Unable to close IflowDashboard window. " + e);}
	}

	/**
	 * Non-static so it can compare the event source with the owning frame's logTimer field.
	 */
	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == logTimer)
				logTimer_ActionPerformed(event);
		}
	}

	void logTimer_ActionPerformed(ActionEvent event)
	{
		logTimer_ActionPerformed_Interaction1(event);
	}

	void logTimer_ActionPerformed_Interaction1(ActionEvent event)
	{
		try {
			getServerLogs();
		} catch (Exception e) {ErrorMessage.errorExit("IflowDashBoard unable to process i-Flow Server logs. " + e);}
	}

	/**
	 * Dispatches each click by comparing the source with the frame's buttons; exactly one matches,
	 * so the separate pause test cannot fire twice.
	 */
	static class SymMouse extends MouseAdapter {
    private final IflowDashboard owner;
    SymMouse(IflowDashboard owner) {
      this.owner = owner;
    }
    public void mouseClicked(MouseEvent event) {
      Object object = event.getSource();
      if (object == owner.start)
        owner.start_mouseClicked(event);
      else if (object == owner.stop)
        owner.stop_mouseClicked(event);
      else if (object == owner.exit)
        owner.exit_mouseClicked(event);
      else if (object == owner.log1)
        owner.log1_mouseClicked(event);
      else if (object == owner.log2)
        owner.log2_mouseClicked(event);
      else if (object == owner.log3)
        owner.log3_mouseClicked(event);
      else if (object == owner.log4)
        owner.log4_mouseClicked(event);
      else if (object == owner.log5)
        owner.log5_mouseClicked(event);
      else if (object == owner.log6)
        owner.log6_mouseClicked(event);
      if (object == owner.pause)
        owner.pause_mouseClicked(event);
    }
  }

  void start_mouseClicked(MouseEvent event) {
    start_mouseClicked_Interaction1(event);
  }

  void start_mouseClicked_Interaction1(MouseEvent event) {
    startServices();
  }

  /**
   * The appended text says adapter messages go to the server log, which is why getServerLogs reads
   * only index 5 in startup mode. Threads are started in index order one second apart, and the
   * stop button is enabled only after all six have been started, so stopping always finds them
   * created.
   */
  void startServices() {
    try {
      ServerLogs.append(" ***** In startup mode, all adapters messages will be routed to " + iflowLogName[5] + "...");
      // Points dLog at the server log path with the configured recycle setting before any thread
      // starts.
      dLog.setOutput(iflowLogName[5], SystemEnvironment.vTWFServerLogFileRecycle);

      start.setBackground(Color.lightGray);
      start.setEnabled(false);

      adapter[0] = new Thread(new DbAdapterRun(twfIni));
      adapter[1] = new Thread(new DirAdapterRun(twfIni));
      adapter[2] = new Thread(new DmsAdapterRun(twfIni));
      adapter[3] = new Thread(new DdAdapterRun(twfIni));
      adapter[4] = new Thread(new EmailAdapterRun(twfIni));
      adapter[5] = new Thread(new ServerRun(twfIni));

      for (int i = 0; i < 6; i++) {
        ServerLogs.append("\r\n\r\n ***** i-Flow " + adapterName[i] + " thread started...");
        adapter[i].start();
        Thread.sleep(1000);
      }

      stop.setBackground(Color.green);
      stop.setEnabled(true);
    }
    catch (Exception e) {
      ErrorMessage.errorExit("IflowDashBoard unable to start i-Flow adapters and Server. " + e);
    }
  }

  void stop_mouseClicked(MouseEvent event) {
    stop_mouseClicked_Interaction1(event);
  }

  void stop_mouseClicked_Interaction1(MouseEvent event) {
    try {
      stop.setBackground(Color.lightGray);
      stop.setEnabled(false);

      // Stops in reverse order of startup, server first, with a one-second gap each, and marks
      // each log button inactive as it goes.
      for (int i = 5; i >= 0; i--) {
        ServerLogs.append("\r\n\r\n ***** i-Flow " + adapterName[i] + " shutdown...");
        adapter[i].stop();
        Thread.sleep(1000);
        setLogButton(i, "Inactive");
      }

      start.setBackground(Color.green);
      start.setEnabled(true);

      ServerLogs.append("\r\n\r\n ***** i-Flow shutdown complete...");
    }
    catch (Exception e) {
      ErrorMessage.errorExit("IflowDashBoard unable to stop i-Flow adapters and Server. " + e);
    }
  }

  void exit_mouseClicked(MouseEvent event) {
    exit_mouseClicked_Interaction1(event);
  }

  void exit_mouseClicked_Interaction1(MouseEvent event) {
    try {
      exitApplication("exit");
    }
    catch (Exception e) {ErrorMessage.errorExit("Unable to exit IflowDashboard application. " + e);}
  }

  void log1_mouseClicked(MouseEvent event) {
    log1_mouseClicked_Interaction1(event);
  }

  void log1_mouseClicked_Interaction1(MouseEvent event) {
    try {
      setLogButton(0, "toggle");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard LogButton 0. " + e);}
  }

  void log2_mouseClicked(MouseEvent event) {
    log2_mouseClicked_Interaction1(event);
  }

  void log2_mouseClicked_Interaction1(MouseEvent event) {
    try {
      setLogButton(1, "toggle");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard LogButton 1. " + e);}
  }

  void log3_mouseClicked(MouseEvent event) {
    log3_mouseClicked_Interaction1(event);
  }

  void log3_mouseClicked_Interaction1(MouseEvent event) {
    try {
      setLogButton(2, "toggle");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard LogButton 2. " + e);}
  }

  void log4_mouseClicked(MouseEvent event) {
    log4_mouseClicked_Interaction1(event);
  }

  void log4_mouseClicked_Interaction1(MouseEvent event) {
    try {
      setLogButton(3, "toggle");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard LogButton 3. " + e);}
  }

  void log5_mouseClicked(MouseEvent event) {
    log5_mouseClicked_Interaction1(event);
  }

  void log5_mouseClicked_Interaction1(MouseEvent event) {
    try {
      setLogButton(4, "toggle");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard LogButton 4. " + e);}
  }

  void log6_mouseClicked(MouseEvent event) {
    log6_mouseClicked_Interaction1(event);
  }

  void log6_mouseClicked_Interaction1(MouseEvent event) {
    try {
      setLogButton(5, "toggle");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard LogButton 5. " + e);}
  }

  void IflowDashboard_windowOpened(WindowEvent event) {
    IflowDashboard_windowOpened_Interaction1(event);
  }

  void pause_mouseClicked(MouseEvent event) {
    pause_mouseClicked_Interaction1(event);
  }

  void pause_mouseClicked_Interaction1(MouseEvent event) {
    try {
      // Flips between "Pause" and "Holding". getServerLogs checks for "Holding" before each log
      // and stops reading while it shows; the saved offsets are untouched, so the next pass after
      // un-pausing catches up from where it stopped.
      if (pause.getLabel() == "Pause") pause.setLabel("Holding");
      else pause.setLabel("Pause");
    }
    catch (Exception e) {System.out.println("Unable to toggle IflowDashboard Pause button. " + e);}
  }

  /**
   * Reads the logs once right away so the window is not empty for the first five seconds, then
   * starts the timer; startup mode then launches the services.
   */
  void IflowDashboard_windowOpened_Interaction1(WindowEvent event) {
    try {
      getServerLogs();
      logTimer.start();
      if (option.equalsIgnoreCase("startup")) startServices();
    }
    catch (Exception e) {ErrorMessage.errorExit("IflowDashBoard error initializing session. " + e);}
  }

  void getServerLogs() {
    int i = 0;
    // In startup mode only the server log (index 5) is scanned, matching the routing message in
    // startServices.
    if (option.equalsIgnoreCase("startup")) i = 5;

    for ( ; i < iflowLogName.length; i++) {
      // Checked per log, so a pause can cut a pass part-way; logs already read in this pass keep
      // their new offsets.
      if (pause.getLabel().equals("Holding")) break;

      RandomAccessFile logFile;
      try {
        // A null path (missing property) makes new File throw NullPointerException, which lands in
        // the catch below and marks that log inactive. A missing file is first handed to
        // dLog.setOutput before the read-only open.
        File newFile = new File(iflowLogName[i]);
        if (!newFile.exists()) dLog.setOutput(iflowLogName[i], SystemEnvironment.vTWFServerLogFileRecycle);
        logFile = new RandomAccessFile(newFile, "r");
      }
      catch (Exception e) {
        System.out.println(iflowLogName[i] + " : " + e);
        setLogButton(i, "Inactive");
        continue;
      }

      try {
        // The inner loop can stop early on a short line or a stats record, so this loop resumes
        // until the saved offset reaches the file length. If the file is now shorter than the
        // saved offset, the offset is reset and the log is read as on the first pass.
        if (iflowLogLength[i] > logFile.length()) iflowLogLength[i] = 0;
        while (iflowLogLength[i] < logFile.length()) {

          String inrec = null;

          // Example: a 12000-byte log seeks to 7000 and throws away the rest of that line; a
          // 3000-byte log seeks to 0, and no line is discarded because the read starts at a line
          // boundary.
          if (iflowLogLength[i] == 0) { // first time through - start near the end and skip the partial first line
            long length = logFile.length();
            length = Math.max(0, length - 5000);
            logFile.seek(length);
            if (length > 0) inrec = logFile.readLine();
          }
          else logFile.seek(iflowLogLength[i]);

          while (true) {
            // RandomAccessFile.readLine turns each byte into one char without decoding, so
            // multi-byte text shows up as several characters.
            if ((inrec = logFile.readLine()) != null) {

              // Cuts out the text between the first ": " and a second ": " found at least 9
              // characters later. Example: "INFO: com.a.Server: started" has its first at 4 and
              // its second at 18, giving "INFO: started". The fallback search starts at the first
              // colon itself, so it finds that same colon and rebuilds the line unchanged.
              int className = inrec.indexOf(": ");
              int colon = inrec.indexOf(": ", className + 9);
              if (colon < 0) colon = inrec.indexOf(":", className);
              if (className > 0 && colon > 0) inrec = inrec.substring(0, className) + inrec.substring(colon);

              // A line under 35 characters after trimming marks this log inactive and ends the
              // inner loop; the outer loop saves the offset past it and keeps reading.
              if (inrec.length() < 35) {
                setLogButton(i, "Inactive");
                break;
              }
              else {
                // "AUDIT:" becomes "AUD:", and a ready line is cut just after " is ready" (9
                // characters). Any adapter name found after index 0 lights that adapter's button,
                // not necessarily this log's, so the single server log read in startup mode can
                // light all six. The first matching name wins.
                if (inrec.startsWith("AUDIT:")) {
                  inrec = "AUD" + inrec.substring(5);
                  int ready = inrec.indexOf(" is ready");
                  if (ready > 0) {
                    inrec = inrec.substring(0, ready + 9);
                    for (int j = 0; j < 6; j++) {
                      if (inrec.indexOf(adapterName[j]) > 0) {
                        setLogButton(j, "Active");
                        break;
                      }
                    }
                  }
                }

                // Lines without "*****", or with it at index 0, are shown as text; only a marker
                // after the line start makes a stats record.
                if (inrec.indexOf("*****") <= 0) {
                  ServerLogs.append("\r\n" + inrec.replace('\r', ' '));
                }
                else {
                  String rec = inrec.substring(inrec.indexOf("*****"));
                  // Keys are tried in this order and the first one present takes the record, so a
                  // record containing two keys updates only the earlier one. A matched record ends
                  // the inner loop; the outer loop re-seeks and continues.
                  if (!getValue(rec, "Current Memory Used", memoryData, 1)
                      && !getValue(rec, "Free Memory", memoryData, 3)
                      && !getValue(rec, "Event Dispatcher", dispatchData, 1)
                      && !getValue(rec, "Event Bucket Queue", dispatchData, 5)
                      && !getValue(rec, "Active Event Bucket", dispatchData, 7)
                      && !getValue(rec, "Notification Threads", notifyData, 1)
                      && !getValue(rec, "Database Connections", dbconData, 1)
                      && !getValue(rec, "Notification Queue", notifyData, 5)
                      && !getValue(rec, "Process Instances In Memory", processData, 1)
                      && !getValue(rec, "Process Instances Purged", processData, 3)
                      && !getValue(rec, "Users Logged In", userData, 1)) {
                    // Unmatched stats records without these two phrases are dropped. substring(6)
                    // removes the five asterisks and the character after them.
                    if (rec.indexOf("Maximum Heap Size") > 0) memLabel.setText(rec.substring(6, rec.length()));
                    else if (rec.indexOf("Memory Usage") > 0) threshLabel.setText(rec.substring(19, rec.length()));
                  }
                  else break;
                }
              }
            }
            else break; // if inrec = null
          }

          // Saving the pointer here lets the outer loop resume after a break and lets the next
          // timer tick start at the first unread byte.
          iflowLogLength[i] = logFile.getFilePointer();
        }
      }
      catch (Exception e) {
        System.out.println("IflowDashboard exception during log file processing. " + e);
        try {
          // The pointer is already past the line that failed, for example one whose value
          // Double.valueOf rejects, so the next pass skips that line rather than failing on it
          // again.
          iflowLogLength[i] = logFile.getFilePointer();
        }
        catch (IOException ioe) {
          System.out.println("IflowDashboard exception during log file processing. " + ioe);
        }
      }
      finally {
        try {
          logFile.close();
        }
        catch (IOException e) {
          System.out.println("IflowDashboard exception during file close. " + e);
        }
      }
    }
  }

  // Stores up to two " = " values of the record in the table at pos and pos + 2
  static boolean getValue(String rec, String key, TableModel table, int pos) {

    // Returns true once the key is present, even if no " = " follows, which still ends the
    // caller's inner loop.
    if (rec.indexOf(key) < 0) return false;

    // equal[1] is searched from just past the first " = ", so at most two values are taken; a
    // missing first " = " (-1) stops the loop before either is used.
    int[] equal = {rec.indexOf(" = "), 0};

    equal[1] = rec.indexOf(" = ", equal[0]+3);

    for (int i = 0; i < equal.length && equal[i] > 0; i++) {
      // Each value runs from after " = " to the first comma or space. Example: "Users Logged In =
      // 12 Active = 3" stores 12.0 at pos and 3.0 at pos + 2, and "12,345" yields 12. Non-numeric
      // text makes Double.valueOf throw, which the caller catches.
      String value = rec.substring(equal[i] + 3);
      value = value.replace(',', ' ');

      int delim = value.indexOf(" ");
      if (delim > 0) value = value.substring(0, value.indexOf(" "));
      Double amount = Double.valueOf(value);
      table.setValueAt(amount, 0, pos);

      pos = pos + 2;
    }

    return true;
  }

  /**
   * Index 0 to 5 selects the button and name label pair, and the name label is refreshed on every
   * call. "toggle" flips the current label. Callers pass string literals, and anything other than
   * "Active", including "InActive" and "Inactive", goes to the grey inactive branch.
   */
  void setLogButton(int index, String label) {
    switch (index) {
      case 0:
        logFile1.setText(adapterName[0]);
        if (label.equals("toggle")) if (log1.getLabel().equals("Active")) label = "Inactive";
                                    else label = "Active";

        if (label != "Active") {
          log1.setLabel("Inactive");
          log1.setBackground(Color.lightGray);
        }
        else {
          log1.setLabel("Active");
          log1.setBackground(Color.green);
        }
        break;
      case 1:
        logFile2.setText(adapterName[1]);
        if (label.equals("toggle")) if (log2.getLabel().equals("Active")) label = "Inactive";
                                    else label = "Active";

        if (label != "Active") {
          log2.setLabel("Inactive");
          log2.setBackground(Color.lightGray);
        }
        else {
          log2.setLabel("Active");
          log2.setBackground(Color.green);
        }
        break;
      case 2:
        logFile3.setText(adapterName[2]);
        if (label.equals("toggle")) if (log3.getLabel().equals("Active")) label = "Inactive";
                                    else label = "Active";

        if (label != "Active") {
          log3.setLabel("Inactive");
          log3.setBackground(Color.lightGray);
        }
        else {
          log3.setLabel("Active");
          log3.setBackground(Color.green);
        }
        break;
      case 3:
        logFile4.setText(adapterName[3]);
        if (label.equals("toggle")) if (log4.getLabel().equals("Active")) label = "Inactive";
                                    else label = "Active";

        if (label != "Active") {
          log4.setLabel("Inactive");
          log4.setBackground(Color.lightGray);
        }
        else {
          log4.setLabel("Active");
          log4.setBackground(Color.green);
        }
        break;
      case 4:
        logFile5.setText(adapterName[4]);
        if (label.equals("toggle")) if (log5.getLabel().equals("Active")) label = "Inactive";
                                    else label = "Active";

        if (label != "Active") {
          log5.setLabel("Inactive");
          log5.setBackground(Color.lightGray);
        }
        else {
          log5.setBackground(Color.green);
          log5.setLabel("Active");
        }
        break;
      case 5:
        logFile6.setText(adapterName[5]);
        if (label.equals("toggle")) if (log6.getLabel().equals("Active")) label = "Inactive";
                                    else label = "Active";

        if (label != "Active") {
          log6.setLabel("Inactive");
          log6.setBackground(Color.lightGray);
        }
        else {
          log6.setLabel("Active");
          log6.setBackground(Color.green);
        }
      // Case 5 has no break and falls into this empty default, and indexes outside 0 to 5 change
      // nothing.
      default:
    }
  }
}
