package com.belnonex.iflowqa.testframe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReportTest extends BPMTestBase {
  private TestRecorder tRecorder;

  private String reportURL = "";
  private String LoginFailed = "Login to i-Flow server failed";
  private String LoginSucessfull = "Welcome to i-Flow Reports";
  private String REPORTMSG = "Report Test -- Login to Report";

  /**
   * Main Test Method for Report Test Calls the method which tests the reporting
   * server login page.
   */
  public void runTests(TestRecorder tr) throws Exception {
    try {
      tRecorder = tr;
      init(tRecorder);
      reportURL = tRecorder.getRequiredProperty("reporturl");
      reportLogin(reportURL);

    } catch (Exception e) {
      logAndRethrow("Exception caught in main test level", e);
    }
  }

  /**
   * Method for testing report LoignPage. The report login page is get by a
   * URL(Browser Call), which is configurable through the test.conf. If the
   * LoginPage gets Loaded it means the reporting server is installed. The
   * HttpUrlConnection is used for getting the Page fro the browser. The signal
   * that the page is not loaded is the empty page.
   * 
   * @param reportUrl
   * @throws Exception
   */
  public void reportLogin(String reportUrl) throws Exception {

    try {
      // The login parameters are sent in the query string of a plain GET request.
      reportUrl = reportUrl + "/LoginAction.do?userName=iflow&password=PASSWORD_PLACEHOLDER";
      URL logURL = new URL(reportUrl);
      HttpURLConnection httpURL = (HttpURLConnection) logURL.openConnection();

      BufferedInputStream bis = new BufferedInputStream(httpURL.getInputStream());
      int len = 0;
      String output = "";
      // The 10 s (10000 ms) wait gives the server time to respond; the body is then read to the
      // end of the stream.
      Thread.currentThread().sleep(10000);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] ba = new byte[4096];
      while ((len = bis.read(ba)) != -1) {
        bos.write(ba, 0, len);
      }
      output = new String(bos.toByteArray());
      httpURL.disconnect();
      // An empty body is taken to mean the reporting server did not serve its login page.
      if (output == null || output.length() <= 0) {
        testAndReport("Report Test -- Failed to Load the Report Login Page."
            + "Make sure that the 'ReportURL' param in test.conf is correct." + "", "No Page displayed",
            LoginSucessfull);

      } else if (output != null) {
        // The expected value is always the welcome text. The actual value is the welcome text, the
        // login-failed text, or "" for any other page.
        if (output.indexOf(LoginSucessfull) != -1)
          testAndReport(REPORTMSG, LoginSucessfull, LoginSucessfull);
        else if (output.indexOf(LoginFailed) != -1)
          testAndReport(REPORTMSG, LoginFailed, LoginSucessfull);
        else
          testAndReport(REPORTMSG, "", LoginSucessfull);
      }
    } catch (Exception e) {
      logAndRethrow("Report Test -- Report Login", e);
    }

  }

  /**
   * Method for Exception Handling
   * 
   * @param message
   * @param e
   * @throws Exception
   */
  public void logAndRethrow(String message, Exception e) throws Exception {
    tRecorder.log(message);
    tRecorder.markFatalError(e);
    throw new ExceptionWrapper(message, e);
  }

  /**
   * This runs the test through TestDriver with this class name as the only argument.
   */
  public static void main(String[] args) {
    String[] newArgs = { "com.belnonex.iflowqa.testframe.ReportTest" };
    TestDriver.main(newArgs);
  }
}
