/*
 * Reads per-user performance logs named Perf<n>.log under ./Log Files, keeps lines whose first 19
 * characters (the timestamp) fall inside a requested window, and collects response times for four
 * functions in static arrays indexed 0 to 3. main drives the scan, getResp pulls the seconds value
 * from each line and widens the observed start and stop times, and saveResp stores the value and
 * updates count, sum, min and max. Once all files are read, main sorts each function's responses
 * and writes a summary file with 90th percentile, median, average, min and max. writeWikiLog then
 * rereads that summary and writes a second file as wiki-style tables.
 */
package com.belnonex.iflowqa.testperf;

import com.belnonex.iflow.model.util.Env;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ResourceBundle;

//*****************************************************************************
//    LogAnalysis
//

class LogAnalysis {

/**
 * Display labels by function index, matching the resp_* arrays; the text before the colon is also
 * what buildLogReportForJSPWiki looks for when it rereads the summary.
 */
static String[] func = { "Logins successful",
                         "Logout successful",
                         "Processes created",
                         "Workitems handled" };

/**
 * Number of responses stored per function, which is also the next free slot in that function's row
 * of resp_act.
 */
static int[]   resp_cnt = {     0,     0,     0,     0 };
static float[] resp_max = {   0F,   0F,   0F,   0F };
/**
 * Starts at 999 so the first response below 999 replaces it; a function whose every response is
 * 999 or more keeps 999 as its minimum.
 */
static float[] resp_min = { 999F, 999F, 999F, 999F };
static float[] resp_sum = {   0F,   0F,   0F,   0F };
/**
 * Allocated in main before scanning; each function's row grows on its own in saveResp, and only
 * the first resp_cnt entries hold data.
 */
static float[][] resp_act;
/**
 * The full log line of the largest response per function; it is printed under that function's
 * summary line.
 */
static String[] resp_entry = { null, null, null, null };

/**
 * Set by getResp from the first in-window line that carries a response; stays null, and prints as
 * "null", if no such line exists.
 */
static String startTime = null;
/**
 * Latest timestamp seen; the all-zero start compares lower than any real timestamp, so the first
 * line replaces it.
 */
static String stopTime = "0000-00-00 00:00:00";
/**
 * Window bounds are compared as plain strings, which orders correctly only for fixed-width
 * "yyyy-mm-dd hh:mm:ss" text, so the date and time arguments must use the same separators as the
 * log timestamps. The defaults admit every line.
 */
static String requestStart = "0000-00-00 00:00:00";
static String requestStop = "9999-99-99 99:99:99";


//*****************************************************************************
//    main
//

public static void main(String[] args) {

   // Fewer than two arguments prints usage and exits; the time window arguments are optional.
   if (args.length < 2) {
      System.out.println("Usage: java LogAnalysis firstusernumber totalusers yyyy-mm-dd hh-mm-ss yyyy-mm-dd hh-mm-ss");
      System.exit(-1);
   }
   // Non-numeric input throws NumberFormatException here, outside any catch. Example: firstUser 5
   // and maxUsers 3 give lastUser 7, so Perf5.log to Perf7.log are read.
   int firstUser = new Integer(args[0]);
   int maxUsers  = new Integer(args[1]);
   int lastUser  = firstUser + (maxUsers - 1);
   // With four or five arguments only the start bound is set; the stop bound needs exactly six.
   if (args.length >= 4) {
      requestStart = new StringBuffer().append(args[2]).append(" ").append(args[3]).toString();
   }
   if (args.length == 6) {
      requestStop = new StringBuffer().append(args[4]).append(" ").append(args[5]).toString();
   }

   // The instance exists only to call the instance methods; all collected data lives in static
   // fields.
   LogAnalysis analysis = new LogAnalysis();
   // Each function starts with room for 100 responses per user. saveResp enlarges it when it is
   // full.
   resp_act = new float[4][100 * maxUsers];

   // scan the log files for each performance user slot

   for (int userNumber = firstUser; userNumber <= lastUser; userNumber++) {

      BufferedReader logFile = null;
      // A missing or unopenable file prints a message and moves on to the next user number.
      try {
         logFile = new BufferedReader(new FileReader(new StringBuffer()
            .append("./Log Files/Perf").append(userNumber).append(".log").toString()));
      }
      catch (Exception e) {
         System.out.println(new StringBuffer().append("Perf").append(userNumber).append(".log not found").toString());
         continue;
      }
      try {
         String s;
         while ((s = logFile.readLine()) != null) {
            // A line shorter than 19 characters throws here, which lands in the catch below and
            // abandons the rest of this file.
            String timeStamp = s.substring(0,19);
            // Both bounds are inclusive.
            if ((timeStamp.compareTo(requestStart) >= 0) & ((timeStamp.compareTo(requestStop) <= 0))) {
               float resp = analysis.getResp(s);
               // getResp returns -1 for lines without a response value.
               if (resp > -1F) {
                  // Each keyword is tested on its own, so one line can be counted under several
                  // functions; process and workitem lines also need "pid=".
                  if (s.indexOf(" login ")   > 0) analysis.saveResp(0, resp, s);
                  if (s.indexOf(" logout ")  > 0) analysis.saveResp(1, resp, s);
                  if (s.indexOf("pid=") > 0) {
                     if (s.indexOf(" process ") > 0) analysis.saveResp(2, resp, s);
                     if (s.indexOf(" workitem ") > 0) analysis.saveResp(3, resp, s);
                  }
               }
            }
         }
      }
      catch (Exception e) {
         // A read or parse error stops this file only; responses already saved from it stay in the
         // totals.
         System.out.println(new StringBuffer().append("Error reading Perf").append(userNumber).append(".log - will try next").toString());
      }
      finally {
         // logFile is non-null here because failed opens continue before this try.
         try { logFile.close(); } catch (Exception e) { }
      }
   }

   try {

      // The name uses args[0] as typed and the current time in milliseconds, so reruns never
      // overwrite each other. Example: arguments "1 10" give Perf1-10Summary_<millis>.log.
      String logSummaryName = new StringBuffer()
         .append("./Log Files/Perf").append(args[0])
         .append("-").append(lastUser)
         .append("Summary_")
         .append(System.currentTimeMillis())
         .append(".log").toString();

      FileWriter logSummary = new FileWriter(logSummaryName, true);
      logSummary.write(new StringBuffer().append("\r\nSummary for Performance Run from ")
         .append(startTime).append(" to ").append(stopTime).append("\r\n\r\n").toString());
      System.out.println(new StringBuffer().append("Summary for Performance Run from ")
         .append(startTime).append(" to ").append(stopTime).toString());

      for (int i = 0; i < 4; i++) {

         // Functions with no responses are skipped, which keeps the average from dividing by zero
         // and the percentile lookups off an empty row.
         if (resp_cnt[i] > 0) {

            // sort the responses ascending
            for (int x = 0; x <= resp_cnt[i] - 1; x++) {
               for (int y = 0; y < resp_cnt[i] - 1; y++) {
                  if (resp_act[i][y] > resp_act[i][y+1]) {
                      float z = resp_act[i][y];
                      resp_act [i][y] = resp_act [i][y+1];
                      resp_act [i][y+1] = z;
                  }
               }
            }

            // send results to STDOUT and logfile
            String result = new StringBuffer().append(func[i])
               .append(": ")           .append(resp_cnt[i])
               .append("\t 90th Perc: ")    .append(analysis.tenthSec(resp_act[i][(int)(resp_cnt[i] * 0.9)])).append(" sec.")
               .append("\t Med resp: ") .append(analysis.tenthSec(resp_act[i][resp_cnt[i]/2])).append(" sec.")
               .append("\t Avg resp: ") .append(analysis.tenthSec(resp_sum[i]/resp_cnt[i])).append(" sec.")
               .append("\t Min resp: ") .append(analysis.tenthSec(resp_min[i])).append(" sec.")
               .append("\t Max resp: ")  .append(analysis.tenthSec(resp_max[i])).append(" sec.")
               .toString();
            System.out.println(result);
            logSummary.write(new StringBuffer().append(result).append("\r\n").toString());
            // Prints the log line that produced the maximum response.
            System.out.println(resp_entry[i]);
            logSummary.write(new StringBuffer().append(resp_entry[i]).append("\r\n").toString());
         }
      }
      logSummary.close();
      // The summary writer is closed first because writeWikiLog reopens the same file to read it.
      analysis.writeWikiLog(logSummaryName, args, lastUser);
   }
   catch (Exception e) {
       // Any failure here also skips the wiki file.
       e.printStackTrace();
       System.out.println("Unable to write summary file");
   }

} // end of main


//*****************************************************************************
//    getResp
//

public float getResp(String inrec) {

   // The response is the text between the last tab and the last " sec.". Example: "...\t1.25 sec."
   // yields 1.25.
   float resp;
   int tab2 = inrec.lastIndexOf("\t");
   int sec  = inrec.lastIndexOf(" sec.");

   // The tab must lie past column 25, after the timestamp; lines failing either test return -1.
   if ((tab2 > 25) & (sec > 0)) {
      String itemTime = inrec.substring(0,19);
      // Only lines that carry a value move the run's start and stop times, and main passes only
      // in-window lines, so the summary period reflects measured lines.
      if (startTime == null) startTime = itemTime;
      if (stopTime.compareTo(itemTime) < 0) stopTime = itemTime;

      String val = inrec.substring(tab2+1, sec);
      // Text that is not a number throws NumberFormatException up to main's catch, which abandons
      // the current file.
      resp = Float.valueOf(val).floatValue();
      return resp;

   }
   else {
      if (inrec.indexOf("Avg") == 0 & inrec.indexOf("Template") == 0)
         System.out.println(inrec);
      return -1F;
   }

} // end of getResp


//*****************************************************************************
//    saveResp
//

public void saveResp(int func, float resp, String inrec) {

   // When the row is full it is copied to length 2n + 1, for example 100 to 201; the +1 also lets
   // a zero-length row grow.
   if (resp_cnt[func] >= resp_act[func].length) {
      resp_act[func] = Arrays.copyOf(resp_act[func], resp_act[func].length * 2 + 1);
   }
   // Stored before the increment, so resp_cnt stays the next free index.
   resp_act[func][resp_cnt[func]] = resp;
   resp_cnt[func]++;
   resp_sum[func] = resp_sum[func] + resp;

   if (resp < resp_min[func]) resp_min[func] = resp;
   // Strictly greater, so on ties the earliest line stays as resp_entry.
   if (resp > resp_max[func]) {
      resp_max[func]   = resp;
      resp_entry[func] = inrec;
   }

} // end of saveResp


//*****************************************************************************
//    tenthSec
//

public String tenthSec(float value) {

   // Adds 0.00005, then keeps three digits after the point by cutting the string. Example: 1.2f
   // widens to about 1.2000000477, plus 0.00005 gives 1.2000500477..., returned as "1.200".
   String val = BigDecimal.valueOf(value + 0.00005).toPlainString();
   int point  = val.indexOf(".");
   if (point > 0) {
        val = val.substring(0,point + 4);
   }
   return val;

} // end of tenthSec

//*****************************************************************************
//    writeWikiLog
//


public void writeWikiLog(String logSummaryName, String[] args, int lastUser)
{
	try
	{
		// Takes its own timestamp, so this name can differ in milliseconds from the summary file's
		// name.
		String fileName = new StringBuffer()
        .append("./Log Files/Perf").append(args[0])
        .append("-").append(lastUser)
        .append("Summary_")
        .append(System.currentTimeMillis())
        .append("_for_JSPWiki.log").toString();

		FileWriter fw = new FileWriter(fileName, true);
		StringBuffer sb = new StringBuffer();
		// System info is built first and handed to the report builder, which inserts it right
		// after the summary heading.
		StringBuffer isb = buildSystemInfoForJSPWiki();
		buildLogReportForJSPWiki(logSummaryName, isb, sb);
		System.out.println("\n");
		System.out.println("************* JspWiki Format **************");
		System.out.print(sb.toString());
		fw.write(sb.toString());
		fw.close();
	}
	catch(Exception e)
	{
		// Failures are only printed; the summary file already written is unaffected.
		e.printStackTrace();
	}
} // end of writeWikiLog

   //*****************************************************************************
   //    buildSystemInfoForJSPWiki
   //
   
	private StringBuffer buildSystemInfoForJSPWiki()
	{
	  // Each value stays "***" when it cannot be read; App Server and DB are not assigned anywhere
	  // below, so they always print "***".
	  StringBuffer sb = new StringBuffer();
	  String versionValue = "***";
	  String buildValue = "***";
	  String typeValue = "***";
	  String appServerValue =  "***";
	  String osValue =  "***";
	  String dbValue =  "***";
	  String thinkTimeValue = "***";
	  String withJSandJAvalue =  "***";
	  String newLine = "\n";
	  
	  try
		{
      // getBundle throws MissingResourceException rather than returning null, so a missing bundle
      // or key prints a trace and keeps the remaining defaults; if ThinkTime is found but the
      // second key is not, the think time is still kept.
      ResourceBundle rb = ResourceBundle.getBundle("Perf");
         if(rb != null)
         {
         	thinkTimeValue = rb.getString("ThinkTime");
         	withJSandJAvalue = rb.getString("UseScriptAndJaction");
         }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	  
	  try
		{
      ResourceBundle rb = ResourceBundle.getBundle("iFlowClient");
         if(rb != null)
         {
              typeValue = rb.getString("TWFTransportType");
         }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	    
		versionValue = Env.vVersion;
		buildValue = Env.vBuild;
	
	
		// Operating system name and version from the JVM's system properties.
		osValue = (new StringBuffer()).append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).toString();
		
		// Version
		String versionMsg = (new StringBuffer()).append("|Version     |").append(versionValue).toString();	
		// Each row is a two-cell table line beginning with "|".
		sb.append(versionMsg);
		sb.append(newLine);
		
		// Build
		String buildMessage = (new StringBuffer()).append("|Build       |").append(buildValue).toString();	
		sb.append(buildMessage);
		sb.append(newLine);
		
		// Type
		String typeMessage = (new StringBuffer()).append("|Type        |").append(typeValue).toString();	
		sb.append(typeMessage);
		sb.append(newLine);
		
		// AppServer
		String appMessage = (new StringBuffer()).append("|App Server  |").append(appServerValue).toString();	
		sb.append(appMessage);
		sb.append(newLine);
		
		// OS
		String osMessage = (new StringBuffer()).append("|OS          |").append(osValue).toString();	
		sb.append(osMessage);
		sb.append(newLine);
		
		// DB
		String dbMessage = (new StringBuffer()).append("|DB          |").append(dbValue).toString();	
		sb.append(dbMessage);
		sb.append(newLine);
		
		// Think Time
		String thMessage = (new StringBuffer()).append("|Think Time  |").append(thinkTimeValue).toString();	
		sb.append(thMessage);
		sb.append(newLine);
		
		// WithJSandJA
		String jsMessage = (new StringBuffer()).append("|WithJSandJA |").append(withJSandJAvalue).toString();	
		sb.append(jsMessage);
		sb.append(newLine);
	   // The extra newline ends this table before the results header.
	   sb.append(newLine);
	
		return sb;
	}
	

   //*****************************************************************************
   //    buildLogReportForJSPWiki
   //

	private void buildLogReportForJSPWiki(String logSummaryName, StringBuffer isb, StringBuffer fsb)
	{
		// Rewrites the summary as wiki text: the Summary line becomes a "!" heading followed by
		// the system info and a column header, each function line becomes a table row, and every
		// other non-empty line is gathered and appended after the table.
		BufferedReader logFile = null;
		String newLine = "\n";
		
		try
		{
         logFile = new BufferedReader(new FileReader(logSummaryName));
		}
		catch (Exception e) 
		{
			System.out.println(new StringBuffer().append(logSummaryName).append(" does not exist. Exiting the Program").toString());
			// A missing summary file ends the whole program.
			System.exit(1);
		}
		try 
		{
			String allMsg = "";
			String lineRead;
	
			while ((lineRead = logFile.readLine()) != null) 
			{
			    String loginSc = "Logins successful:";
			    String logoutSc = "Logout successful:";			    			    
			    String createSc = "Processes created:";
			    String workitemSc = "Workitems handled:";
			    String value90Sc = "90th Perc:";
			    String medSc = "Med resp:";
			    String avgSc = "Avg resp:";
			    String minSc = "Min resp:";
			    String maxSc = "Max resp:";
				
			    // Only the heading line starts with "Summary"; the leading "\r\n" of the summary
			    // file reads as an empty line and is dropped in the final else.
			    if(lineRead.startsWith("Summary"))
			    {
			    	String lineRead1 = (new StringBuffer()).append("!").append(lineRead).toString();
					fsb.append(lineRead1);
					fsb.append(newLine);
					fsb.append(newLine);    
					fsb.append(isb);
					
					String logHeader = "|(in sec)  |successful  |90%       |Median   |Average  |Min     |Max";
					fsb.append(logHeader);
					fsb.append(newLine);  
					continue;				    	
				}
			    else if(lineRead.startsWith(loginSc))
			    {
				    // The count is the text between the label plus one character and "90th Perc:",
				    // and each statistic is the text between its label and the next "sec.".
				    // Example: "Logins successful: 12\t 90th Perc: 1.200 sec.\t ..." gives "12"
				    // and "1.200".
				    int indx1 = lineRead.indexOf(loginSc);
				    int indx2 = lineRead.indexOf(value90Sc,indx1);
					String loginValue = lineRead.substring(indx1+loginSc.length()+1, indx2).trim();
				
				    int indx3 = lineRead.indexOf(value90Sc);
				    int indx4 = lineRead.indexOf("sec.",indx3);
					String value90 = lineRead.substring(indx3+value90Sc.length()+1, indx4).trim();
					
				    int indx5 = lineRead.indexOf(medSc);
				    int indx6 = lineRead.indexOf("sec.",indx5);
					String medValue = lineRead.substring(indx5+medSc.length()+1, indx6).trim();				
	
				    int indx7 = lineRead.indexOf(avgSc);
				    int indx8 = lineRead.indexOf("sec.",indx7);
					String avgValue = lineRead.substring(indx7+avgSc.length()+1, indx8).trim();
									
				    int indx9 = lineRead.indexOf(minSc);
				    int indx10 = lineRead.indexOf("sec.",indx9);
					String minValue = lineRead.substring(indx9+minSc.length()+1, indx10).trim();
										
				    int indx11 = lineRead.indexOf(maxSc);
				    int indx12 = lineRead.indexOf("sec.",indx11);
					String maxValue = lineRead.substring(indx11+maxSc.length()+1, indx12).trim();
						
					String fs = (new StringBuffer()).append("|Login      |").append(loginValue).append("        |").append(value90).append("     |").append(medValue).append("    |").append(avgValue).append("   |").append(minValue).append("   |").append(maxValue).toString();								
					fsb.append(fs);
					fsb.append(newLine); 
					continue;
			    }				    	
			    else if(lineRead.startsWith(logoutSc))
			    {
				    int indx1 = lineRead.indexOf(logoutSc);
				    int indx2 = lineRead.indexOf(value90Sc,indx1);
					String logoutValue = lineRead.substring(indx1+logoutSc.length()+1, indx2).trim();
				
				    int indx3 = lineRead.indexOf(value90Sc);
				    int indx4 = lineRead.indexOf("sec.",indx3);
					String value90 = lineRead.substring(indx3+value90Sc.length()+1, indx4).trim();
					
				    int indx5 = lineRead.indexOf(medSc);
				    int indx6 = lineRead.indexOf("sec.",indx5);
					String medValue = lineRead.substring(indx5+medSc.length()+1, indx6).trim();				
	
				    int indx7 = lineRead.indexOf(avgSc);
				    int indx8 = lineRead.indexOf("sec.",indx7);
					String avgValue = lineRead.substring(indx7+avgSc.length()+1, indx8).trim();
									
				    int indx9 = lineRead.indexOf(minSc);
				    int indx10 = lineRead.indexOf("sec.",indx9);
					String minValue = lineRead.substring(indx9+minSc.length()+1, indx10).trim();
					
				    int indx11 = lineRead.indexOf(maxSc);
				    int indx12 = lineRead.indexOf("sec.",indx11);
					String maxValue = lineRead.substring(indx11+maxSc.length()+1, indx12).trim();

					String fs = (new StringBuffer()).append("|Logout     |").append(logoutValue).append("        |").append(value90).append("     |").append(medValue).append("    |").append(avgValue).append("   |").append(minValue).append("   |").append(maxValue).toString();								
					fsb.append(fs);
					fsb.append(newLine); 
					continue;
			    }				    			    	
				else if(lineRead.startsWith(createSc))
				{
				    int indx1 = lineRead.indexOf(createSc);
				    int indx2 = lineRead.indexOf(value90Sc,indx1);
					String createValue = lineRead.substring(indx1+createSc.length()+1, indx2).trim();
				
				    int indx3 = lineRead.indexOf(value90Sc);
				    int indx4 = lineRead.indexOf("sec.",indx3);
					String value90 = lineRead.substring(indx3+value90Sc.length()+1, indx4).trim();
					
				    int indx5 = lineRead.indexOf(medSc);
				    int indx6 = lineRead.indexOf("sec.",indx5);
					String medValue = lineRead.substring(indx5+medSc.length()+1, indx6).trim();				
	
				    int indx7 = lineRead.indexOf(avgSc);
				    int indx8 = lineRead.indexOf("sec.",indx7);
					String avgValue = lineRead.substring(indx7+avgSc.length()+1, indx8).trim();
									
				    int indx9 = lineRead.indexOf(minSc);
				    int indx10 = lineRead.indexOf("sec.",indx9);
					String minValue = lineRead.substring(indx9+minSc.length()+1, indx10).trim();
										
				    int indx11 = lineRead.indexOf(maxSc);
				    int indx12 = lineRead.indexOf("sec.",indx11);
					String maxValue = lineRead.substring(indx11+maxSc.length()+1, indx12).trim();
						
					String fs = (new StringBuffer()).append("|Created    |").append(createValue).append("        |").append(value90).append("     |").append(medValue).append("    |").append(avgValue).append("   |").append(minValue).append("   |").append(maxValue).toString();								
					fsb.append(fs);
					fsb.append(newLine); 
					continue;
				}
				else if(lineRead.startsWith(workitemSc))
				{
				    int indx1 = lineRead.indexOf(workitemSc);
				    int indx2 = lineRead.indexOf(value90Sc,indx1);
					String mcValue = lineRead.substring(indx1+workitemSc.length()+1, indx2).trim();
				
				    int indx3 = lineRead.indexOf(value90Sc);
				    int indx4 = lineRead.indexOf("sec.",indx3);
					String value90 = lineRead.substring(indx3+value90Sc.length()+1, indx4).trim();
					
				    int indx5 = lineRead.indexOf(medSc);
				    int indx6 = lineRead.indexOf("sec.",indx5);
					String medValue = lineRead.substring(indx5+medSc.length()+1, indx6).trim();				
	
				    int indx7 = lineRead.indexOf(avgSc);
				    int indx8 = lineRead.indexOf("sec.",indx7);
					String avgValue = lineRead.substring(indx7+avgSc.length()+1, indx8).trim();
									
				    int indx9 = lineRead.indexOf(minSc);
				    int indx10 = lineRead.indexOf("sec.",indx9);
					String minValue = lineRead.substring(indx9+minSc.length()+1, indx10).trim();
										
				    int indx11 = lineRead.indexOf(maxSc);
				    int indx12 = lineRead.indexOf("sec.",indx11);
					String maxValue = lineRead.substring(indx11+maxSc.length()+1, indx12).trim();
						
					String fs = (new StringBuffer()).append("|Workitems  |").append(mcValue).append("        |").append(value90).append("     |").append(medValue).append("    |").append(avgValue).append("   |").append(minValue).append("   |").append(maxValue).toString();								
					fsb.append(fs);
					fsb.append(newLine); 
					continue;
				}
				else
				{
					// readLine strips line terminators, so this test always passes; the length
					// check below is what drops empty lines.
					if(!lineRead.equalsIgnoreCase(newLine))
					{
						if(lineRead.length() > 0)
						{
							String line = lineRead;
							// Each kept line, such as the max-response log lines, gets two
							// backslash characters in front.
							allMsg = (new StringBuffer()).append(allMsg).append("\\\\").append(line).append(newLine).toString(); 
						}
					}
				}
			} 
			// Non-table lines come after all table rows, in the order they were read.
			fsb.append(allMsg);
			logFile.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
} // end of LogAnalysis
