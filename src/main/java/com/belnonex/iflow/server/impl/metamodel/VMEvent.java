/*
 * Wraps one workflow event together with its data fields and its process and activity definition
 * ids, and turns them into a pretty-printed XML log record. getXMLString builds an XPDLogEvents
 * root holding one XPDLogEvent. That element carries attributes taken from the event, a
 * Participants child naming the responsible party, and, when fields are present, a DataFields
 * child with one entry per field. The tree is serialized to a byte buffer and returned as UTF-8
 * text. The getters expose the history id, event type, timestamp and the wrapped event.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.common.xml.om.Document;
import com.belnonex.iflow.common.xml.om.Element;
import com.belnonex.iflow.common.xml.om.ElementImpl;
import com.belnonex.iflow.common.xml.util.Name;
import com.belnonex.iflow.common.xml.util.XMLOutputStream;
import com.belnonex.iflow.server.dataobjects.AVLElement;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class    VMEvent implements Serializable

{

	private TWFEvent        event;
	/**
	 * May be null or empty; in either case the XML gets no DataFields element.
	 */
	private AVLElement[]    udaList;
	private long procDefId;
	private long actDefId;
	/**
	 * Written unchanged into the EventType attribute and returned by getEventType.
	 */
	private String cvEventType;


	public VMEvent(TWFEvent evt, AVLElement[] udas,long pDefId,long aDefId,String eventType)
	{
		event = evt;
		udaList = udas;
		procDefId = pDefId;
		actDefId = aDefId;
		cvEventType = eventType;
	}

	public String getXMLString() throws Exception
	{
		// Formats in GMT with no zone suffix and no milliseconds, so a timestamp of 0 becomes
		// "1970-01-01T00:00:00"; the formatter is created on each call, so no instance is shared
		// between threads.
		java.text.SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		String dtStr = formatter.format(new Date(event.timeStamp));
					
		//build the DOM
		Document doc = new Document();
		Element elem = new ElementImpl(Name.create("XPDLogEvents"), 0);
		Element elem1 = new ElementImpl(Name.create("XPDLogEvent"), 0);
		// The same processInstanceId fills WorkflowInstanceId, ParentInstanceId and
		// ProcessInstanceId.
		elem1.setAttribute("WorkflowInstanceId", new Long(event.processInstanceId));
		elem1.setAttribute("ParentInstanceId", new Long(event.processInstanceId));
		elem1.setAttribute("ProcessInstanceId", new Long(event.processInstanceId));
		elem1.setAttribute("ProcessId", new Long(procDefId));
		elem1.setAttribute("BlockId", "-2");
		elem1.setAttribute("ActivityId", new Long(actDefId));
		elem1.setAttribute("Timestamp", dtStr);
		elem1.setAttribute("SequenceId", new Long(event.historyId));
		elem1.setAttribute("EventType", cvEventType);
		elem1.setAttribute ("System", SystemEnvironment.vTWFServerName);
		elem1.setAttribute("ServerSeqId", "-1");
		Element elem2 = new ElementImpl(Name.create("Participants"), 0);
		Element elem3 = new ElementImpl(Name.create("Participant"), 0);
		elem3.setAttribute("ParticipantId", event.responsible);
		elem2.addChild(elem3, null);
		elem1.addChild(elem2, null);

		if(udaList != null && udaList.length > 0)
		{

			elem2 = new ElementImpl(Name.create("DataFields"), 0);

  			for(int i = 0; i < udaList.length; i++)
  			{
  				// Maps type codes to XML type names: 0 boolean, 1 string, 2 and 4 integer, 3 and 8
  				// double, 9 dateTime; any other code leaves Type as the empty string.
  				String type = "";

  				if(udaList[i].ve.type == 1){
  					type = "string";
  				}
	    		if(udaList[i].ve.type == 2){
  					type = "integer";
  				}
  				if(udaList[i].ve.type == 0){
  					type = "boolean";
  				}
  				if(udaList[i].ve.type	== 3){
  					type = "double";
  				}
     			if(udaList[i].ve.type	== 4){
  					type = "integer";
  				}
  				if(udaList[i].ve.type	== 8){
  					type = "double";
  				}
  				if(udaList[i].ve.type	== 9){
  					type = "dateTime";
  				}
  			
        		 elem3 = new ElementImpl(Name.create("DataField"), 0);
        		// Id holds the sanitized form of the name, while Name keeps the raw name.
        		elem3.setAttribute("Id", UdaNameSanitizer.getSanitizedString(udaList[i].name));
        		elem3.setAttribute("Name", udaList[i].name);
        		elem3.setAttribute("Type", type);
        		
        		Element pcelem3 = new ElementImpl(Name.create("PCDataField"), 1);
        		// Code 8 values are re-parsed through BigDecimal and rendered as a double, so
        		// "1.50" is written as "1.5".
        		if (udaList[i].ve.type == 8) {        			
        			String value = getDoubleValue(udaList[i].ve.value);        			
        			pcelem3.setText(value);
        		} else if(udaList[i].ve.type == 1 && udaList[i].ve.value.length() > 64) {
        			pcelem3.setText(udaList[i].ve.value.substring(0,64));	//truncate the field length to be 64 characters
        		} else {        			
        			pcelem3.setText(udaList[i].ve.value);
        		}
        		elem3.addChild(pcelem3, null);
        		elem2.addChild(elem3, null);

  			}

        	elem1.addChild(elem2, null);
  		}


  		elem.addChild(elem1, null);
  		doc.addChild(elem, null);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
		   XMLOutputStream xmlos = doc.createOutputStream(baos);
		   xmlos.setOutputStyle(XMLOutputStream.PRETTY);
		   doc.saveAsXML(xmlos);
		   // An encoding failure is wrapped as code 19604, and any other serialization failure as
		   // code 10431.
		   return baos.toString("UTF-8");
		}
		catch(UnsupportedEncodingException encodingEx)
		{
			PrivateDataException sof = new PrivateDataException(19604,encodingEx);
			throw sof;
		}
		catch(Exception e){
			PrivateDataException sof = new PrivateDataException(10431,e);
			throw sof;
		}
	}

	public long getHistoryId()
	{
		return event.historyId;
	}

	public String getEventType()
	{
		return cvEventType;
	}


	public long getTimeStamp()
	{
		return event.timeStamp;
	}

	public TWFEvent getTWFEvent(){
		return this.event;

	}

	/**
	 * A non-numeric value throws NumberFormatException here; it leaves getXMLString unwrapped
	 * because it is raised before the try block.
	 */
	private String getDoubleValue(String value){

			BigDecimal bigD = new BigDecimal(value);
			return String.valueOf(bigD.doubleValue());
	}

}
