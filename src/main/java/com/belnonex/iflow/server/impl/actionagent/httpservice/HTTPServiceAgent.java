/*
 * Builds an HTTP request from an XML configuration template, sends it, and stores the outcome in
 * process attributes (UDAs). invokeService calls parse, which expands {{Field name}} tokens in the
 * template with process attribute values and parses the result into the static doc.
 * postHTTPRequest then reads the base URL element through httpServiceInfo, adds query parameters
 * through constructURL, and reads headers and UDA names through constructParams. Every lookup
 * reads the shared doc, so parse must run first, and the class lock in invokeService keeps
 * concurrent calls from replacing doc mid-request.
 */
package com.belnonex.iflow.server.impl.actionagent.httpservice;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.model.util.QuickForm;
import com.belnonex.iflow.model.util.QuickFormOperation;
import com.belnonex.iflow.server.intf.ActionAgentIntf;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

public class HTTPServiceAgent implements ActionAgentIntf {
	
	
	/**
	 * Element names in the configuration; each lookup selects them with the XPath "//" plus the
	 * name, so HTTPQueryParams matches elements named QueryParams.
	 */
	public static String HTTPAgent = "HTTPAgent";
	public static String HTTPBaseURL = "HTTPBaseURL";
	public static String HTTPHeaderParams = "HTTPHeaderParams";
	public static String HTTPQueryParams = "QueryParams";
	public static String HTTPRequestUDA = "HTTPRequestUDA";
	public static String HTTPAgentStatusUDA ="HTTPAgentStatusUDA";
	public static String HTTPResponseUDA = "HTTPResponseUDA";
	public static String XPathForTextNode = "/child::text()";
	/**
	 * Success and Failure are the strings invokeService returns; an IOException returns null
	 * instead.
	 */
	public static String Success = "Done";
	public static String Failure = "Failed";
	 
	
	public Map headerParams;
	public Map queryParams;
	/**
	 * Holds the most recently parsed configuration and is shared by all instances, so it is only
	 * consistent while the class lock taken in invokeService is held.
	 */
	public static Document doc = null;

	/**
	 * Reassigned on every invokeService call; the static helpers log through it, so calling them
	 * before any invokeService call fails with a NullPointerException.
	 */
	private static DebugLog dLog;

	/**
	 * Returns Done after the response is stored, null on IOException, and Failed on any other
	 * exception; the status UDA receives the exception message only if its name was read before
	 * the failure.
	 */
	public String invokeService(IflowEnactmentContextIntf iec,String configFileName) throws Exception {
		
		dLog = new DebugLog("HTTPServiceAgent");
		String agentStatusUDAName = null;
		String responseUDAName = null;
		String httpResponseData = null;
		// Serializes every invocation across instances, because parse overwrites the static doc
		// that all later lookups read.
		synchronized (HTTPServiceAgent.class) {
		try{
		parse(configFileName, iec);
		// The status UDA name is read before the request so the catch block can report failures
		// from postHTTPRequest.
		agentStatusUDAName = (String)constructParams("//" + HTTPAgentStatusUDA).get(HTTPAgentStatusUDA);
			httpResponseData = postHTTPRequest(iec);
		
		//Need to update the Response String to a UDA
		responseUDAName = (String)constructParams("//" + HTTPResponseUDA).get(HTTPResponseUDA);
		
		if(DebugLog.TRACE_INF) dLog.prn("ResponseUDA:" +  responseUDAName + " receieved following response:" + httpResponseData);
		
		iec.setProcessAttribute(responseUDAName,"STRING",httpResponseData);
		
		}
		catch(Exception e)
		{
			if(agentStatusUDAName != null)
				iec.setProcessAttribute(agentStatusUDAName,"STRING", e.getMessage());
			dLog.prn(1, "HTTPServiceAgent: " + e.getMessage());
			// IOException covers connection failures and, from HttpURLConnection, reading the
			// response stream of an error status such as 404.
			if(e instanceof IOException)
			{
				return null;   //No Recovery											
			}
			return Failure;   
		}
		
	return Success;
		}


	}
	/**
	 * Replaces doc with the expanded template; parse errors are logged and rethrown, leaving the
	 * previous doc in place.
	 */
	public static void parse(String fileName,IflowEnactmentContextIntf iec) throws Exception {


		try {
			String xmlWithUDAValues = constructXMLWithUDAValues(fileName, iec);
			if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent:parse - Actual XMl Input: " + xmlWithUDAValues);
			
			StringReader sr = new StringReader(xmlWithUDAValues);
			InputSource in = new InputSource(sr);

			DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();

			dfactory.setNamespaceAware(true);
			// Do not resolve external entities
			dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder BuilderObj = dfactory.newDocumentBuilder();
			doc = BuilderObj.parse(in);

		} catch (Exception e) {
			dLog.prn(1,"HTTPServiceAgent:parse:" + e.getMessage());
			throw e;
		}

	}
	/**
	 * QuickForm splits the template into operations. FIELD tokens are replaced by the named
	 * process attribute written through QuickForm.writeHtml, and literal text is copied unchanged.
	 * For example, a FIELD operation whose paramValue is Url is replaced by that process
	 * attribute's value.
	 */
	private static String constructXMLWithUDAValues(String fileName, IflowEnactmentContextIntf iec) throws Exception {
		QuickForm qfo = QuickForm.getQuickForm(HTTPAgent,fileName);
		int size = qfo.opList.length;
		StringWriter sw = new StringWriter();
		for(int i=0;i<size;i++)
		{
			QuickFormOperation op = qfo.opList[i];
			switch(op.opCode) {
			case QuickForm.FIELD:
				try {
					QuickForm.writeHtml(sw,iec.getProcessAttribute(op.paramValue));
				}catch(Exception e)
				{
					dLog.prn(1,"HTTPServiceAgent:constructXMLWithUDAValues:" + e.getMessage());
					throw new Exception("Unable to handle token {{Field " + op.paramValue + "}} because: " + e.getMessage());
				}
				break;
			// Any form token other than FIELD aborts the whole expansion, so the configuration may
			// only use Field tokens.
			case QuickForm.INPUT:	// Only Field tokens are valid for this agent
				String message = "HTTPServiceAgent:constructXMLWithUDAValues:: Not a valid for Token";
				dLog.prn(1,message);
				throw new Exception("This is not a valid Token - Unable to handle token {{Input " + op.paramValue + "}} because: " + message);
			case QuickForm.SELECT:
				message = "HTTPServiceAgent:constructXMLWithUDAValues:: Not a valid for Token";
				dLog.prn(1,message);
				throw new Exception("This is not a valid Token - Unable to handle token {{ " + op.paramValue + "}} because: " + message);
			case QuickForm.UNKNOWN:
				message = "HTTPServiceAgent:constructXMLWithUDAValues:: Not a valid for Token";
				dLog.prn(1,message);
				throw new Exception("This is not a valid Token - Unable to handle token {{" + op.paramValue + "}} because: " + message);
			case QuickForm.TEXTAREA:
				message = "HTTPServiceAgent:constructXMLWithUDAValues:: Not a valid for Token";
				dLog.prn(1,message);
				throw new Exception("This is not a valid Token - Unable to handle token {{ " + op.paramValue + "}} because: " + message);
			case QuickForm.HIDDEN:
				message = "HTTPServiceAgent:constructXMLWithUDAValues:: Not a valid for Token";
				dLog.prn(1,message);
				throw new Exception("This is not a valid Token - Unable to handle token {{Hidden " + op.paramValue + "}} because: " + message);
			// Operations not matched above, such as plain template text, are copied verbatim.
			default:
				sw.write(op.paramValue);
				break;
			}
		}
		return sw.toString();
		
	}
	

	
	/**
	 * Maps each matching element to its text, keyed by the element name (the xPath without "//")
	 * or by its last attribute value if it has attributes. Example: <HTTPHeaderParams
	 * name="Accept">text/xml</HTTPHeaderParams> yields Accept to text/xml. Duplicate keys keep the
	 * later element, and an empty element throws a NullPointerException at getFirstChild.
	 */
	private static Map constructParams(String xPath)
	{
		NodeIterator nl = getNodes(doc, xPath);
		Map params = new Hashtable();
		Node node;
		while ((node = nl.nextNode()) != null) {
			NamedNodeMap attributes = node.getAttributes();

			String paramName = new String(xPath.substring(2));
			String paramValue = new String();
			
			int noOfAttributes = attributes.getLength();
		
			// Each pass overwrites paramName, so with several attributes the last one in the
			// attribute map wins.
			for (int i = 0; i < noOfAttributes; i++) {

				Node attributeNode = attributes.item(i);
				// The attribute value, if any, names the parameter
				paramName = attributeNode.getNodeValue();
				
				
			
			}
			paramValue = node.getFirstChild().getNodeValue();
			
			if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent:constructParams - XPath:" + xPath + " ,paramName is " +   paramName   + " ," + "paramValue is  " + paramValue);
			
			params.put(paramName,paramValue);
			
			
		}
		return params;
		
	}
	
	
	
	private static String constructURL(String url)
	{

		String qualifiedURL = new String();
		String existingParams = new String();
		
		// Splits off any query string already in the base URL so configured parameters can be
		// appended after it.
		if(url.indexOf("?") != -1 )
		{
			existingParams= url.substring(url.indexOf("?") + 1);
			url = url.substring(0,url.indexOf("?"));
		}
		
		Map queryParams = constructParams("//" + HTTPQueryParams);
		Set keys = queryParams.keySet();
		StringBuffer query = new StringBuffer();

		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			String value = (String) queryParams.get(name);
			// Only values are encoded, using the one-argument URLEncoder.encode, which uses the
			// platform default charset; names are appended as written.
			query.append(name + "=" + URLEncoder.encode(value) + "&");
		}

        if(query.length() == 0)
        {
        	qualifiedURL = url + "?" + existingParams;       	
        }
        else
        {
        	qualifiedURL = url + "?" + existingParams + "&" + query.toString().substring(0,query.length() - 1);
        }
		
		
		if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent:constructURL - Fully Qualified URL is: " + qualifiedURL);
		return qualifiedURL;
	}

	/**
	 * Returns null if the XPath selection throws, after logging; callers call nextNode on the
	 * result.
	 */
	public static NodeIterator getNodes(Document doc, String xpath) {
		NodeIterator nl = null;
		try {
			nl = XPathAPI.selectNodeIterator(doc, xpath);
		} catch (Exception e) {
			dLog.prn(1,"HTTPServiceAgent.NodeIterator: " + e.getMessage());
		}
		return nl;
	}

	/**
	 * Unlike constructParams, keeps every attribute of each matching element under its attribute
	 * name, plus the element text under the element name; for HTTPBaseURL this yields the keys
	 * method, followRedirects and HTTPBaseURL.
	 */
	private static Map httpServiceInfo(String xPath) 
	{
		NodeIterator nl = getNodes(doc, xPath);
		Map params = new Hashtable();
		Node node;
		while ((node = nl.nextNode()) != null) {
			NamedNodeMap attributes = node.getAttributes();

			String paramName = new String();
			String paramValue = new String();
			
			int noOfAttributes = attributes.getLength();
			
			for (int i = 0; i < noOfAttributes; i++) {

				Node attributeNode = attributes.item(i);

				paramName = attributeNode.getNodeName();
				paramValue = attributeNode.getNodeValue();
			
				if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent.httpServiceInfo: " + paramName + "   " + paramValue);
				
				params.put(paramName,paramValue);
			}
			
			String urlValue = node.getFirstChild().getNodeValue();
			if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent.httpServiceInfo: " +  xPath.substring(2) + "   " + urlValue);
			params.put(xPath.substring(2),urlValue);
			
			
		}
		
		 return params;   
	}

	/**
	 * Any exception is logged and rethrown.
	 */
	public static String postHTTPRequest(IflowEnactmentContextIntf iec) throws Exception
	{
		
		BufferedReader destIn = null;
		HttpURLConnection conn = null;
		
		StringWriter responseString = new StringWriter();
		String inputStrA = "";
		
		try {
			
			// The base URL element must carry a method attribute; a missing one throws a
			// NullPointerException at the trim call below.
			Map httpinfo = httpServiceInfo("//" + HTTPBaseURL);
		
			URL url = null;
			String urlAddr = (String)httpinfo.get(HTTPBaseURL);
			url = new URL(constructURL(urlAddr));
	        conn = (HttpURLConnection)url.openConnection();
	       
	        
	        String method = (httpinfo.get("method")).toString().trim();
	        // Boolean parses as true only for "true" in any case; a missing followRedirects
	        // attribute means redirects are not followed.
	        Boolean followRedirects = new Boolean((String)httpinfo.get("followRedirects"));
	        
	    	
	    	Map httpHeaderData = constructParams("//" + HTTPHeaderParams);
	    	// The RequestUDA element names the process attribute whose value becomes the POST
	    	// body; it must be present for every method, because its length is read below.
	    	Map httpMessageBody = constructParams("//" + HTTPRequestUDA);
	    	String httpMessageBodyUDA = (String)httpMessageBody.get(HTTPRequestUDA);
	    	
	    	// HttpURLConnection only accepts the request method and headers before it connects, so
	    	// they are set before any stream is opened.
	    	conn.setRequestMethod(method.toUpperCase());
	    	
	    	
	    	//Set Header Params
			for (Iterator iter = httpHeaderData.keySet().iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				String value = (String) httpHeaderData.get(name);
			
					conn.setRequestProperty(name,value);
			}
			
	    	
			// Set the Content-Length header
	    	conn.setRequestProperty("Content-Length", String.valueOf(httpMessageBodyUDA.length()));
	    	conn.setDoOutput(true);
	    				
			// Applies to this connection only.
			conn.setInstanceFollowRedirects(followRedirects.booleanValue());
			
		
			if(method.equalsIgnoreCase("POST"))		
			{
				// The body is the named process attribute's value encoded as UTF-8.
				byte[] data = iec.getProcessAttribute(httpMessageBodyUDA).getBytes("UTF-8");
				
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
				// readLine drops line terminators, so the stored response is the lines joined with
				// no separator.
				destIn = new BufferedReader(
					    		new InputStreamReader(conn.getInputStream(),"UTF-8"));
				
				// Read all incoming data from the Response Stream of the HTTP URL Connection
			while( (inputStrA = destIn.readLine()) != null)
				{
					responseString.write(inputStrA);
				}
				
				if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent.postHTTPRequest: Response String from web server " + responseString);
				destIn.close();
			}
			else
			{	
			  // Any method other than POST or GET sends no body and reads none; the request is made
			  // when the status below is read.
			  if(method.equalsIgnoreCase("GET"))
			  {
				destIn = new BufferedReader(
					    	new InputStreamReader(
					    		conn.getInputStream(),"UTF-8")
					    	);
				while( (inputStrA = destIn.readLine()) != null) {
					responseString.write(inputStrA);
				 }
				
				if(DebugLog.TRACE_INF) dLog.prn("HTTPServiceAgent.postHTTPRequest: Response String from web server " + responseString);
				destIn.close();
			  }
			  
			}
			  
			//inform the AgentStatusUDA the agent invoked the service.
			String agentStatusUDAName = (String)constructParams("//" + HTTPAgentStatusUDA).get(HTTPAgentStatusUDA);
			// Writes the status as "code,message", for example "200,OK", after the response body
			// has been read.
			iec.setProcessAttribute(agentStatusUDAName,"STRING",conn.getResponseCode()+","+conn.getResponseMessage());
			
	    } catch (Exception e) {
				dLog.prn(1,"HTTPServiceAgent.postHTTPRequest:" +  e.toString());
				throw e;
		} finally {
			// Closes the reader on the failure path as well; the second close on success is
			// ignored.
			if (destIn != null) {
				try { destIn.close(); } catch (IOException ioe) { }
			}
			if (conn != null) conn.disconnect();
		}
		// The result is an empty string for any method other than GET or POST.
		return responseString.toString();		  
	}

}
