/*
 * Checks a SOAP interface end to end: it reads the SOAP admin listing page and requires both
 * client listener ids on it, then logs in, creates and publishes a plan from the XPDL file in
 * argument 1, and posts the SOAP envelope in argument 2 to the router URL. The process instance id
 * is parsed from the reply, and the instance's work items are completed with random choices until
 * none remain. The test then judges the run by the 'TestResult' UDA. The fields tRecorder,
 * wfSession and soapRouterUrl are shared, so isSoapWebAppDeployment and logIn must run before the
 * later steps. Each failure goes through logException, which records a fatal error and throws.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFAdminSession;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URL;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.messaging.Message;
import org.apache.soap.transport.SOAPTransport;
import org.apache.soap.util.xml.XMLParserUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 *  Test case The test cases tests following things  1. Checks if the soap services are published in tomcat  2. Creates ProcEss from a XPDL file  3. Posts the SOAP message to the Sub Process Definition  4. Checks for reuslt (Result UDA in Main Process Definition) 
 */ 
public class SoapTest implements TestSet {

    /**
     * Pause of 10 s (10 * 1000 ms) after each choice, before the work item list is read again.
     */
    private static final long SLEEP_TIME = 10 * 1000;

    private TestRecorder tRecorder;

    private WFAdminSession wfSession;

    private String RESULT_UDA = "TestResult";

    private String RESULT_PASSED = "Passed";

    private String RESULT_FAILED = "Failed";

    /**
     * This and the next substring must both appear in the listing page for the deployment check to
     * pass.
     */
    private String clientListnerHR = "id=urn:HRClientListener";

    private String clientListnerPO = "id=urn:POClientListener";

    /**
     * Set by isSoapWebAppDeployment and read by postTestSoapMessage, so the check must run first.
     */
    private String soapRouterUrl;
    
    /**
	 * Main Test Method for SoapTest 
	 * 1. Checks whether the Soap services are deployed
	 * 2. Create Process from XPDL file
	 * 3. post test soap message to test the soap interface
	 * 4. Handle work items and simulates the BPM
	 * 5. Check the 'Result' UDA of the process instance
	 */
    public void runTests(TestRecorder tRecorder) throws Exception {
        // Must be assigned before debug, which logs through the recorder.
        this.tRecorder = tRecorder;

        debug("runTests()");

        try {

            // The check runs before login, so a missing deployment is reported without opening a
            // session.
            if (!isSoapWebAppDeployment()) {
                throw new Exception("Unable to find the Iflow Soap Web App or Soap services.");
            }

            logIn();
            // The inner finally logs out after any step fails. If logOut throws as well, its
            // wrapper replaces the step's exception.
            try {

            // The plan id is not kept; the instance is created by the posted SOAP message instead.
            createPlanFromXPDL(tRecorder.commandLineArgs[1]);

            long piId = postTestSoapMessage(tRecorder.commandLineArgs[2]);
           
            handleWorkItems(piId);
                        
            checkResultUDA(piId);

            } finally {
                logOut();
            }

        } catch (Exception e) {
            // Exceptions already wrapped by a step are recorded and wrapped a second time here.
            logException("Exception caught in main test level", e);
        }
    }

    /**
     * Returns true only when both listener ids are found. A missing parameter or a page without
     * the ids gives false. A read failure is thrown through logException rather than returned.
     */
    public boolean isSoapWebAppDeployment() throws Exception {     
        debug("isSoapWebAppDeployment()");
        try {
            
            String soapAdminServiceListingUrl = tRecorder 
                    .getRequiredProperty("SoapAdminServiceListingUrl");
            soapRouterUrl = tRecorder.getRequiredProperty("SoapRouterUrl");
            
            // These checks cover a property that comes back null or empty.
            if (soapAdminServiceListingUrl == null || soapAdminServiceListingUrl.length() == 0) {
                tRecorder.markFailed("Unable get the to get 'SoapAdminServiceListingUrl' param from the configuration file",
                        "May be the parm is missing");
                return false;
            }

            if (soapRouterUrl == null || soapRouterUrl.length() == 0) {
                tRecorder.markFailed("Unable get the to get 'SoapRouterUrl' param from the configuration file",
                        "May be the parm is missing");
                return false;
            }
            URL url = new URL(soapAdminServiceListingUrl);
            BufferedInputStream bis = new BufferedInputStream(url.openStream());
            // The whole page is read up to the end of the stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int b;
                // The stream is read one byte at a time; the buffered stream keeps each call from
                // reaching the network.
                while ((b = bis.read()) != -1) {
                    bos.write(b);
                }
            } finally {
                bis.close();
            }
            // The bytes are decoded with the platform default charset.
            String output = new String(bos.toByteArray());
            if (output != null && output.length() > 0) {
                if (output.indexOf(clientListnerHR) != -1 && output.indexOf(clientListnerPO) != -1) {
                    tRecorder.markPassed("The iflow soap services have been deployed.");
                    return true;
                }
                else {
                    tRecorder.markFailed("Unable to find the iflow soap services", "Possibly iflow soap Web App is not deployed");
                    return false;
                }                
                    
            }

        } catch (Exception e) {
            logException("isSoapWebAppDeployment() - Possibly iflow soap Web App is not deployed", e);
        }
        
        // Reached only when the page is empty, because logException always throws.
        return false;
    }
    
    /**
     * The initial -1 is never returned, since a failure makes logException throw. On success the
     * new plan is published by its id.
     */
    public long createPlanFromXPDL(String fileName) throws Exception {

        debug("createPlanFromXPDL()");

        FileInputStream fis = null;
        long id = -1;

        try {
            Plan plan = WFObjectFactory.getPlan();
            plan.setWFSession(wfSession);

            fis = new FileInputStream(fileName);
            plan.convertFromXPDL(fis);
            Plan newPlan = plan.createProcessDef();
            tRecorder.markPassed("Plan.createPlanFromXPDL()");
            id = newPlan.getId();
            //Publish Process
            wfSession.publishPlan(id);
          
        } catch (Exception e) {
            logException("createPlanFromXPDL() - Possibly because of Plan.convertFromXPDL() / WFAdminSession.publishPlan()", e);
        } finally {
            if (fis != null)
                fis.close();
        }

        return id;
    }

    /**
     * The file is parsed to a DOM, unmarshalled into an Envelope and sent to soapRouterUrl with a
     * fixed action URI. The reply lines are joined and the text of the last returnvalue element is
     * parsed as the process instance id.
     */
    public long postTestSoapMessage(String fileName) throws Exception {

        debug("postTestSoapMessage( " + fileName + ")");
        
        long id = -1;
        FileReader fr = null;

        try {
           fr = new FileReader(fileName);       
           DocumentBuilder xdb = org.apache.soap.util.xml.XMLParserUtils.getXMLDocBuilder();
           Document doc = xdb.parse( new InputSource(fr));
          
           // A null document is turned into a SOAPException with the client fault code.
           if( doc == null ) {
              throw new SOAPException( org.apache.soap.Constants.FAULT_CODE_CLIENT, "Soap Envelope parsing error" );
           }

           Envelope msgEnv = Envelope.unmarshall( doc.getDocumentElement() );
           Message msg = new Message();
                   msg.send( new URL (soapRouterUrl), "urn:this-is-the-action-uri", msgEnv );

           SOAPTransport st = msg.getSOAPTransport();
           BufferedReader br = st.receive();

           StringBuffer sb = new StringBuffer();
           String s;
           try {
               // Lines are joined without separators; only the text between tags is searched
               // afterwards.
               while ((s = br.readLine()) != null) {
                   sb.append(s);
               }
           } finally {
               br.close();
           }
           
           // A non-numeric or empty value makes the Long constructor throw NumberFormatException,
           // which logException wraps.
           id = new Long(getValueFromSoapResponse(sb.toString(),"returnvalue")).longValue();
           tRecorder.markPassed("Process was created sucessfully with the id " + id);
           
        } catch (Exception e) {
            logException("postTestSoapMessage() - Possibly because of Plan.convertFromXPDL() / WFAdminSession.publishPlan()", e);
        } finally {
            if (fr != null)
                fr.close();
        }

        return id;
    }

    /**
     * For "<r><returnvalue>42</returnvalue></r>", endPos is the index of "</returnvalue>", and the
     * last '>' before it closes "<returnvalue>", so "42" is returned. If the closing tag is
     * absent, both positions are -1 and substring throws.
     */
    private String getValueFromSoapResponse(String response,String tagName) throws Exception {

        // An empty response yields "", which the caller cannot parse as a number.
        if (response == null || response.length() == 0) {
            return "";
        }
       
        int endPos = response.lastIndexOf("</"+tagName+">");
        int startPos;
        
        startPos = response.lastIndexOf(">", endPos);        
        response.lastIndexOf(">", endPos);
        return response.substring(startPos + 1, endPos);

     }
    
    /**
     * Each pass reopens the list, takes up to 99 entries from position 0, and completes one
     * randomly picked item with a random choice. The loop ends only when the list comes back null
     * or empty. A work item with no choices makes nextInt(0) throw IllegalArgumentException.
     */
    private void handleWorkItems(long procInstId) throws Exception {

        debug("handleWorkItems()");

        try {
            while (true) {
                // Work items of this process instance (filter field 5, list class 11)
                WFObjectList wfol = WFObjectFactory.getWFObjectList(wfSession);
                // The id is quoted for the filter, so 42 becomes "'42'".
                wfol.addFilter(5, "=", "'" + procInstId + "'");
                wfol.openBatchedList(11);
                Object[] workItemList = wfol.getNextBatch(0, 99);
                
                if (workItemList == null || workItemList.length == 0)                
                    break;
                Random randNo = new Random();
                WorkItem workItem = (WorkItem) workItemList[randNo.nextInt(workItemList.length)];           
                String[] choices = workItem.getChoices();
                workItem.makeChoice(choices[randNo.nextInt(choices.length)]);
                Thread.sleep(SLEEP_TIME);
            }
            debug("No more Wotkitems on this process for this user to make choice on.");
        } catch (Exception e) {
            logException("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
        }

    }

    /**
     * A missing UDA is recorded as a failure and returns without throwing. Otherwise the value
     * must equal "Passed", ignoring case.
     */
    private void checkResultUDA(long procInstId) throws Exception {

        debug("checkResultUDA()");
        try {
            ProcessInstance pi = WFObjectFactory.getProcessInstance(procInstId, wfSession);

            DataItem di = null;
            try {
                di = pi.getDataItem(RESULT_UDA);
            } catch (Exception e) {
                tRecorder.markFailed("Unable to get UDA named '" + RESULT_UDA + "'", "May be the UDA is missing");
                return;
            }

            if (di.getValue().equalsIgnoreCase(RESULT_PASSED)) {
                tRecorder.markPassed("Test case passed");
            } else {
                tRecorder.markFailed("Test case failed", "The Result UDA value is wrong");
            }

        } catch (Exception e) {
            logException("checkResultUDA() - Possibly because of ProcessInstance.getDataItem()", e);
        }

    }

    /**
	 * Login to the iFlow Server.
	 */
    public void logIn() throws Exception {        
        debug("logIn(server=" + tRecorder.getRequiredProperty("servername") + ", user="
                + tRecorder.getRequiredProperty("username") + ")");
        try {

            tRecorder.getRequiredProperty("TWFTransportType");
            wfSession = WFObjectFactory.getWFAdminSession();
            // The session is initialised with null and the recorder's properties.
            wfSession.initForApplication(null,tRecorder.props);
            // The server name gets "Flow" appended, so "qa1" becomes "qa1Flow".
            wfSession.logIn(tRecorder.getRequiredProperty("servername") + "Flow", tRecorder
                    .getRequiredProperty("username"), tRecorder.getRequiredProperty("password"));
        } catch (Exception e) {
            logException("Failed to Login", e);
        }
    }

    /**
	 * Logout from the iFlow Server.
	 */
    public void logOut() throws Exception {
        debug("logOut()");
        try {

            // Only reached after logIn succeeded, because a failed login throws before runTests
            // gets here.
            wfSession.logOut();

        } catch (Exception e) {
            logException("Failed to Logout ", e);
        }
    }

    public void debug(String msg) {
        tRecorder.log(msg);
    }

    /**
     * This method always throws, so code after a call to it never runs.
     */
    public void logException(String message, Exception e) throws Exception {
        tRecorder.log(message);
        tRecorder.markFatalError(e);
        throw new ExceptionWrapper(message, e);
    }
}
