/*
 * Calls an HTTP service described by a service specification and records the outcome in two user
 * defined attributes of the enactment context. The constructor reads the status and result
 * attribute names and parses the specification XML into serviceSpec, falling back to
 * AgentServiceStatus and AgentServiceResult when a name is blank. invokeService reads its settings
 * from serviceSpec, builds a query string and POSTs either request XML built from attributes, an
 * attachment file, or nothing. It then wraps the reply in a TAVIZSERVICE root and scans it for
 * error text. Success stores Done and the wrapped reply; a failure stores Failed and the message
 * and throws ServerOperationFailed.
 */
package com.belnonex.iflow.server.impl.actionagent.tavizservice;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.impl.actionagent.AbstractAgentService;
import com.belnonex.iflow.server.impl.actionagent.config.Service;
import com.belnonex.iflow.server.impl.actionagent.config.ServiceConstants;
import com.belnonex.iflow.server.impl.actionagent.config.ServiceSpecification;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Process the Taviz service activity
 */
public class AgentTavizService
    extends AbstractAgentService
    implements ServiceConstants
{
    private Service               service;
    private IflowEnactmentContextIntf iec;
    private ServiceSpecification  specification;
    /**
     * Names of the attributes that receive Failed or Done and the error text or wrapped reply; the
     * constructor replaces blank names with defaults.
     */
    private String                statusUDA;
    private String                resultUDA;
    private String                serviceStatus     = null;
    /**
     * Settings parsed from the specification XML in the constructor; invokeService reads all its
     * settings from it by key, each cast to String before its try block begins.
     */
    private Map                   serviceSpec       = null;

    private DebugLog              dLog              = new DebugLog(
                                                                  "AgentTavizService"); //$NON-NLS-1$

    /**
     * Description constructor
     * 
     * @param iec - for attaching attachments to user defined attributes
     * @param service - for reading taviz service specification
     */
    public AgentTavizService(IflowEnactmentContextIntf iec,
                         Service service)
        throws ServerOperationFailed
    {
        if(DebugLog.TRACE_INF) dLog.prn("AgentTavizService(flowEnactmentContextIntf iec, Service service)");			 //$NON-NLS-1$
        try
        {
            this.service = service;
            this.iec = iec;
            this.statusUDA = service.getStatusUDA();
            this.resultUDA = service.getResultUDA();
            this.specification = service.getSpecification();
            // Parsing runs before the blank-name defaults below, so a parse failure reaches the
            // catch with the attribute names exactly as the service returned them.
            this.serviceSpec = getXMLMap(specification.getSpecXML());

            if (this.statusUDA == null || this.statusUDA.trim().equals(""))   //$NON-NLS-1$
                this.statusUDA = "AgentServiceStatus";   //$NON-NLS-1$
            if (this.resultUDA == null || this.resultUDA.trim().equals(""))   //$NON-NLS-1$
                this.resultUDA = "AgentServiceResult";   //$NON-NLS-1$
            
        }
        catch(Exception e)
        {
            // A construction failure is recorded in the status and result attributes and also
            // rethrown as code 20007, so both the caller and the process data see it.
            ServerOperationFailed sof = new ServerOperationFailed(
                                            20007,
                                            e.getMessage());			        
            this.dLog.prn(1, "AgentTavizService: " + sof.getMessage()); //$NON-NLS-1$
            updateUDA(this.iec, this.statusUDA, "String", "Failed"); //$NON-NLS-1$   //$NON-NLS-2$
            updateUDA(this.iec, this.resultUDA, "String", e.getMessage());   //$NON-NLS-1$
            throw sof;
        }	 
    }
    
    /**
     * Attempt to invoke the Taviz service based on its specification
     * 
     * @return String - "Done" when the service succeeds; the status is also stored in the given user defined attribute 
     */
    public String invokeService()
        throws ServerOperationFailed
    {
        // A missing key yields null; the user name, password and data source get explicit null
        // handling below, and the others are passed straight to the inherited trim.
        String serviceURL = (String)serviceSpec.get("TavizServiceURL"); //$NON-NLS-1$
        String serviceType = (String)serviceSpec.get("TavizServiceType"); //$NON-NLS-1$
        String hostName = (String)serviceSpec.get("TavizHostName"); //$NON-NLS-1$
        String serviceName = (String)serviceSpec.get("TavizServiceName"); //$NON-NLS-1$
        String userName = (String)serviceSpec.get("TavizUser"); //$NON-NLS-1$
        String password = (String)serviceSpec.get("TavizPassword"); //$NON-NLS-1$
        String documents = (String)serviceSpec.get("Documents"); //$NON-NLS-1$
        String requestUDAList = (String)serviceSpec.get("ServiceRequestUDAList"); //$NON-NLS-1$
        String responseUDAList = (String)serviceSpec.get("ServiceResponseUDAList"); //$NON-NLS-1$
        String dataSource = (String)serviceSpec.get("TavizServiceDataSource"); //$NON-NLS-1$
        // Prepended to the wrapped reply at the end, after the reply's own declaration has been
        // removed.
        String xmltag = "<?xml version=\"1.0\"?>";  //$NON-NLS-1$

        try
        {
            if (userName == null)
                userName = "";    //$NON-NLS-1$
            else
                userName = userName.trim();
            if (password == null)
                password = "";    //$NON-NLS-1$
            else
                password = password.trim();

            // Only the data source and the documents value are passed through filterByUDA with the
            // enactment context before use.
            if (dataSource != null)
            {
                dataSource = trim(dataSource);
                dataSource = filterByUDA(this.iec, dataSource);
            }
            else
                dataSource = "";    //$NON-NLS-1$

            serviceURL = trim(serviceURL);
            serviceType = trim(serviceType);
            hostName = trim(hostName);
            serviceName = trim(serviceName);
            documents = trim(documents);
            documents = filterByUDA(this.iec, documents);
            requestUDAList = trim(requestUDAList);
            responseUDAList = trim(responseUDAList);
            // ExchangeService is the default when no type is given, which also selects the
            // _exchangeService error check after the reply arrives.
            if (serviceType == null || serviceType.equals("")) //$NON-NLS-1$
                serviceType = "ExchangeService";    //$NON-NLS-1$

            String dataSourceType;
            // A non-blank request attribute list, or a documents value that resolves to an
            // attachment, switches the request to UseFile with the fixed DataSource value A and
            // overrides any configured data source; otherwise the filtered data source is sent
            // with UseDataSource.
            if ((requestUDAList != null && !requestUDAList.trim().equals(""))    //$NON-NLS-1$
                || getAttachmentByName(iec, documents) != null)
            {
                dataSourceType = "UseFile"; //$NON-NLS-1$
                dataSource = "A";       //$NON-NLS-1$
            }
            else
                dataSourceType = "UseDataSource";   //$NON-NLS-1$

            String requestUDAXML = constructXMLByUDAList(this.iec, requestUDAList);

            // Encoded once and kept, so the log line below can find the exact Password=...& text
            // and mask it.
            String encodedPassword = encodeQueryValue(password);
            // The configured URL gets ? appended directly, so it must carry no query string of its
            // own; each value is URL-encoded as UTF-8 and joined with &, for example host name my
            // host becomes HostName=my+host&, while TransformRules is always sent empty and
            // HtmlOutput as false.
            serviceURL += "?ServiceType=" + encodeQueryValue(serviceType) + "&";  //$NON-NLS-1$   //$NON-NLS-2$
            serviceURL += "HostName=" + encodeQueryValue(hostName) + "&"; //$NON-NLS-1$   //$NON-NLS-2$
            serviceURL += "ServiceName=" + encodeQueryValue(serviceName) + "&";   //$NON-NLS-1$   //$NON-NLS-2$
            serviceURL += "UserName=" + encodeQueryValue(userName) + "&"; //$NON-NLS-1$   //$NON-NLS-2$
            serviceURL += "Password=" + encodedPassword + "&"; //$NON-NLS-1$   //$NON-NLS-2$
            serviceURL += "DataSourceType=" + encodeQueryValue(dataSourceType) + "&"; //$NON-NLS-1$   //$NON-NLS-2$
            serviceURL += "DataSource=" + encodeQueryValue(dataSource) + "&"; //$NON-NLS-1$ //$NON-NLS-2$
            serviceURL += "TransformRules=&"; //$NON-NLS-1$           
            serviceURL += "HtmlOutput=false"; //$NON-NLS-1$

            if (DebugLog.TRACE_INF) dLog.prn("AgentFTPService:invokeService()->URL=" + serviceURL.replace("Password=" + encodedPassword + "&", "Password=***&")); //$NON-NLS-1$   //$NON-NLS-2$   //$NON-NLS-3$   //$NON-NLS-4$

            // The cast to HttpURLConnection throws ClassCastException for a URL whose protocol is
            // not HTTP or HTTPS; like every error in this try it ends in the catch below and is
            // recorded as Failed.
            URL url = new URL(serviceURL);
            URLConnection uc = url.openConnection();
            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.setAllowUserInteraction(false);
            HttpURLConnection httpUrlCon = (HttpURLConnection) uc;
            httpUrlCon.setRequestMethod("POST"); //$NON-NLS-1$
            
            String responseUDAXML = "";    //$NON-NLS-1$
            // The body is the request attribute XML, or else the attachment file, or else nothing;
            // each of the three branches then reads the whole reply.
            if (requestUDAList != null && !requestUDAList.trim().equals("")) //$NON-NLS-1$
            {
                 /*
                  * Support server service to post the request content
                  * without posting the file content
                  */
                DataOutputStream dstream = new DataOutputStream(uc.getOutputStream());
                requestUDAXML = constructXMLByUDAList(this.iec, requestUDAList);

                if (DebugLog.TRACE_INF) dLog.prn("AgentFTPService:invokeService()->requestUDAXML=" + requestUDAXML); //$NON-NLS-1$
          
                // Sent in UTF-8, the encoding the request's XML declaration names.
                dstream.write(requestUDAXML.getBytes("UTF-8")); //$NON-NLS-1$
                dstream.close();

                InputStream in = uc.getInputStream();
                // InputStreamReader without a charset decodes with the platform default, and
                // readLine drops line breaks, so reply lines are joined with no separators.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer buf = new StringBuffer();
                String s;
      
                while ((s = reader.readLine()) != null)
                    buf.append(s);
                reader.close();

                responseUDAXML = buf.toString();
            }
            else
            {
                //post file to the Taviz service directly
                String attachmentName = getAttachmentByName(this.iec, documents);
                if (attachmentName != null) 
                {
                    /*
                     * Support server service to post the attachment file content
                     * without posting the request content
                     */
                    DataOutputStream dstream = new DataOutputStream(uc.getOutputStream());
            
                    StringBuffer text = new StringBuffer();
                    // The attachment name is opened as a file path, so it must name a file this
                    // server can read.
                    BufferedInputStream bufReader = new BufferedInputStream(new FileInputStream(attachmentName));
                    byte[] bbuf = new byte[512];
                    int count = 0;
                    
                    // ISO-8859-1 turns each byte into the char of the same value, which writeBytes
                    // writes back as that byte, so the file goes out unchanged.
                    while ((count = bufReader.read(bbuf)) > 0)
                        text.append(new String(bbuf, 0, count, "ISO-8859-1")); //$NON-NLS-1$
                    bufReader.close();
          
                    String bytes = text.toString();
                    dstream.writeBytes(bytes);
                    dstream.close();

                    InputStream in = uc.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer buf = new StringBuffer();
                    String s;
          
                    while ((s = reader.readLine()) != null)
                        buf.append(s);
                    reader.close();
            
                    responseUDAXML = buf.toString();
                }
                else
                {
                    InputStream in = uc.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuffer buf = new StringBuffer();
                    String s;
            
                    while ((s = reader.readLine()) != null)
                        buf.append(s);
                    reader.close();
            
                    responseUDAXML = buf.toString();
                }
            }
            
            // The response's own XML declaration, whatever its attributes, is dropped with anything
            // before it, and the rest is wrapped in a single root. For example,
            // `<?xml version="1.0"?><a/>` and `<a/>` both become
            // `<?xml version="1.0"?><TAVIZSERVICE><a/></TAVIZSERVICE>`.
            responseUDAXML = responseUDAXML.replaceFirst("^[^<]*<\\?xml\\s[^>]*\\?>", ""); //$NON-NLS-1$ //$NON-NLS-2$
            // A single TAVIZSERVICE root gives one document even when the service replies with
            // several top-level elements or an empty body, which becomes
            // <TAVIZSERVICE></TAVIZSERVICE>.
            responseUDAXML = xmltag + "<" + "TAVIZSERVICE" + ">" + responseUDAXML + "</" + "TAVIZSERVICE" + ">";	 //$NON-NLS-1$   //$NON-NLS-2$   //$NON-NLS-3$   //$NON-NLS-4$   //$NON-NLS-5$
            if (DebugLog.TRACE_INF) dLog.prn("AgentTavizService:invokeService()->responseUDAXML=" + responseUDAXML); //$NON-NLS-1$
            
            String errorMessage = null;
            // A general _errorMsg entry takes priority; the exception entry for the service type
            // is consulted only when that entry is absent or blank.
            errorMessage = getCdataByName(responseUDAXML, "_errorMsg", "_errorMsg");    //$NON-NLS-1$   //$NON-NLS-2$
            if ((errorMessage == null) || (errorMessage.trim().equals(""))) //$NON-NLS-1$
            {
                // Any type other than ExchangeService or LoadService is reported as invalid here,
                // after the request has already been sent.
                if (serviceType.equals("ExchangeService")) //$NON-NLS-1$
                    errorMessage = getCdataByName(responseUDAXML, "_exchangeService", "_exchangeServiceException"); //$NON-NLS-1$   //$NON-NLS-2$
                else if (serviceType.equals("LoadService")) //$NON-NLS-1$
                    errorMessage = getCdataByName(responseUDAXML, "_loadService", "_loadServiceException");    //$NON-NLS-1$   //$NON-NLS-2$
                else
                    errorMessage = "The service type is invalid.";  //$NON-NLS-1$
            }

            // The thrown Exception is caught by this method's own catch, so error text found in
            // the reply ends up as code 20008 with Failed stored, just like a transport error.
            if ((errorMessage != null) && (!errorMessage.trim().equals(""))) //$NON-NLS-1$
                throw new Exception(errorMessage);
            else 
            {
                // Done is stored before the result and the response attributes; if a later update
                // throws, the catch overwrites the status with Failed.
                updateUDA(iec, this.statusUDA, "String", "Done"); //$NON-NLS-1$   //$NON-NLS-2$
                updateUDA(iec, this.resultUDA, "String", responseUDAXML);   //$NON-NLS-1$

                // Response attributes are filled only when a list is configured, and they are read
                // from the wrapped reply under the _exchangeServiceOutput element name whatever
                // the service type.
                if (responseUDAList != null && !responseUDAList.trim().equals("")) //$NON-NLS-1$
                    updateUDAByXML(this.iec, responseUDAList, responseUDAXML, "_exchangeServiceOutput");   //$NON-NLS-1$
    
                return "Done";  //$NON-NLS-1$
            }
        }		
        catch(Exception e)
        {
            e.printStackTrace();
            // A null message, such as from an exception created without one, is replaced by fixed
            // text, so the result attribute never receives null.
            String errmsg = e.getMessage();
            if (errmsg == null)
                errmsg = "Unable to invoke the Taviz service based on the configuration file.";    //$NON-NLS-1$
            ServerOperationFailed sof = new ServerOperationFailed(
                                            20008,
                                            errmsg);
            this.dLog.prn(1, "AgentTavizService: " + sof.getMessage());  //$NON-NLS-1$

            updateUDA(iec, this.statusUDA, "String", "Failed"); //$NON-NLS-1$   //$NON-NLS-2$
            updateUDA(iec, this.resultUDA, "String", errmsg);   //$NON-NLS-1$
            throw sof;
        }	 		
    }

    /**
     * String.valueOf turns null into the text null, so a missing setting is sent as that word;
     * spaces become + and reserved characters are percent-encoded, so a b&c gives a+b%26c.
     */
    private static String encodeQueryValue(String value)
        throws UnsupportedEncodingException
    {
        return URLEncoder.encode(String.valueOf(value), "UTF-8"); //$NON-NLS-1$
    }
}
