package com.belnonex.iflow.server.impl.actionagent;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.util.QuickForm;
import com.belnonex.iflow.server.impl.actionagent.config.DOMUtility;
import com.belnonex.iflow.server.impl.actionagent.config.XMLUtility;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 
 * The abstract class which provides some common functions for action agent services
 *
 */
public abstract class AbstractAgentService implements AgentServiceConstants{
	
	/*
	 * Filter inputString using UDA variables. The separation string %% is
	 * used at both sides of the UDA variables. For example, the value
	 * "aaaa%%AA%%" will be replaced by "aaaa" + value of UDA AA.
	 */
	public String filterByUDA(IflowEnactmentContextIntf iec, String inputString) throws ServerOperationFailed {
		String tmpstr = "";
		String origStr = inputString;
		if (inputString == null)
			return null;

		// Each %%name%% pair is replaced by the value of that process attribute, and text outside
		// the pairs is copied as is. Null input gives null, and input without %% comes back
		// unchanged.
		int idxUDAFile = inputString.indexOf("%%");
		while (idxUDAFile >= 0) {
			tmpstr += inputString.substring(0, idxUDAFile);

			// A %% that ends the input has no name after it, so it is kept literally: "abc%%"
			// stays "abc%%".
			if ((idxUDAFile + "%%".length()) >= inputString.length()) {
				if (inputString.endsWith("%%")) {
					tmpstr += "%%";
				}
				break;
			}

			inputString = inputString.substring(idxUDAFile + "%%".length());
			idxUDAFile = inputString.indexOf("%%");

			// -1 means no closing %% was found, and 0 means an empty name, as in "%%%%". Either
			// one fails the whole call.
			if (idxUDAFile <= 0) {
				throw new ServerOperationFailed(new Exception("The closing " + "%%" + " is expected inside parameter value:" + origStr));
			}

			String UDAName = inputString.substring(0, idxUDAFile);
			tmpstr += this.getUDAByName(iec, UDAName);
			// The closing %% ended the input, so no tail is left. idxUDAFile stays >= 0, which
			// skips the tail append below.
			if (idxUDAFile + "%%".length() >= inputString.length()) {
				break;
			}

			inputString = inputString.substring(idxUDAFile + "%%".length());
			idxUDAFile = inputString.indexOf("%%");
		}
		// keep the text after the last UDA variable
		if (idxUDAFile < 0) {
			tmpstr += inputString;
		}

		return tmpstr;
	}

	/* update/create process attribute */
	public void updateUDA(IflowEnactmentContextIntf iec, String UDAName, String UDAType, String UDAValue) throws com.belnonex.iflow.common.exceptions.ServerOperationFailed {
		try {
			// Any failure while reading or writing the attribute is rethrown as
			// ServerOperationFailed.
			iec.getProcessAttribute(UDAName);
			iec.setProcessAttribute(UDAName, UDAType, UDAValue);
		} catch (Exception e) {
			throw new ServerOperationFailed(e);
		}
	}

	/* update UDAs by parsing the XML
	 * Format of the UDAList: "UDA1;UDA2;...."
	 */
	public void updateUDAByXML(IflowEnactmentContextIntf iec, String responseUDAList, String responseXML, String base) throws ServerOperationFailed {
		try {
			if (responseUDAList == null || responseUDAList.trim().equals("")) {
				return;
			}
			if (responseXML == null) {
				return;
			}
			// StringTokenizer drops empty tokens, so "A;;B" yields only A and B.
			StringTokenizer st = new StringTokenizer(responseUDAList, ";");
			DOMUtility DOMUtil = new DOMUtility(responseXML, base);
			while (st.hasMoreTokens()) {
				String UDAName = st.nextToken();
				String UDAValue = DOMUtil.getValueByName("UDA", UDAName);
				String UDAType = DOMUtil.getTypeByName("UDA", UDAName);
				// Names that are absent from the XML, or that have no type there, are skipped
				// without error.
				if ((UDAValue == null) || (UDAType == null)) {
					continue;
				}
				// Maps the type names written by getUDATypeByName to the names passed to
				// setProcessAttribute. Any other type text is passed through unchanged.
				if (UDAType.equalsIgnoreCase("Boolean")) {
					UDAType = "boolean";
				} else if (UDAType.equalsIgnoreCase("Float")) {
					UDAType = "float";
				} else if (UDAType.equalsIgnoreCase("Integer")) {
					UDAType = "int";
				} else if (UDAType.equalsIgnoreCase("Long")) {
					UDAType = "long";
				} else if (UDAType.equalsIgnoreCase("String")) {
					UDAType = "String";
				}

				this.updateUDA(iec, UDAName, UDAType, UDAValue);
			}
		} catch (Exception e) {
			// A ServerOperationFailed thrown by updateUDA is wrapped once more here.
			e.printStackTrace();
			ServerOperationFailed sof = new ServerOperationFailed(e);
			throw sof;
		}
	}

	/*
	 * Construct XML by UDAList. The input UDAList is seperated by ";"
	 */
	public String constructXMLByUDAList(IflowEnactmentContextIntf iec, String requestUDAList) throws ServerOperationFailed {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		// Builds <UDAS processID="..."><UDA name="A" type="String">value</UDA>...</UDAS>.
		xml += "<" + "UDAS" + " " + "processID=\"" + iec.getCurrentProcessId()+"\">";
		if ((requestUDAList == null) || requestUDAList.trim().equals("")) {
			return xml + "</UDAS>";
		}
		StringTokenizer st = new StringTokenizer(requestUDAList, ";");
		while (st.hasMoreTokens()) {
			String UDAName = st.nextToken();
			String UDAValue = this.getUDAByName(iec, UDAName);
			String UDAType = this.getUDATypeByName(iec, UDAName);

			// The first name with no value ends the list. Earlier entries are kept, this name and
			// all later ones are dropped, and the document is still closed.
			if (UDAValue == null)
				return xml + "</" + "UDAS" + ">";

			xml += "<" + "UDA" + " " + "name" + "=\"" + escapeXml(UDAName) + "\" " + "type" + "=\"" + escapeXml(UDAType) + "\">";

			xml += escapeXml(UDAValue);
			xml += "</" + "UDA" + ">";
		}
		xml += "</" + "UDAS" + ">";
		return xml;

	}

	/* escape the XML special characters of a text or attribute value, as QuickForm.writeHtml does */
	private static String escapeXml(String s) {
		if (s == null)
			return null;
		StringWriter sw = new StringWriter();
		try {
			QuickForm.writeHtml(sw, s);
		} catch (IOException e) {
			// a StringWriter does not throw
		}
		return sw.toString();
	}

	/* get UDA by name */
	public String getUDAByName(IflowEnactmentContextIntf iec, String UDAName) throws ServerOperationFailed {
		try {
			return iec.getProcessAttribute(UDAName);
		} catch (Exception e) {
			throw new ServerOperationFailed(e);
		}
	}

	/*
	 * modify file separation Char when running cross platforms. The file
	 * separation Char of the given filePath must be "\\", the single file
	 * separation char should be one of those below "\", "/"
	 */
	public String modifyFileSeparationChar(String filePath) throws ServerOperationFailed {
		char standardFileSeparationChar = '\\'; // DO NOT change!
		char localFileSeparationChar = '\\';
		try {
			if (filePath == null) {
				return null;
			}
			// If there is space before/behind the filePath ,delete these
			// extra spaces
			filePath = filePath.trim();
			// An empty or all-blank path fails here on charAt(0) and is rethrown as
			// ServerOperationFailed.
			localFileSeparationChar = filePath.charAt(0);
			// Only a path that starts with \ or / has its backslashes turned into /. For example,
			// "\dir\a.txt" becomes "/dir/a.txt", while "C:\dir\a.txt" comes back unchanged.
			if ((localFileSeparationChar != '\\') && (localFileSeparationChar != '/'))
				localFileSeparationChar = '\\';
			else
				localFileSeparationChar = '/';

			return filePath.replace(standardFileSeparationChar, localFileSeparationChar);

		} catch (Exception e) {
			throw new ServerOperationFailed(e);
		}
	}

	public String getAttachmentByName(IflowEnactmentContextIntf iec, String attachmentName) throws ServerOperationFailed {
		try {
			// A blank name selects the first attachment, and null is returned when there are none.
			if (attachmentName != null && !attachmentName.trim().equals(""))
				return this.modifyFileSeparationChar(iec.getAttachment(attachmentName));
			else {
				String[] attachments = iec.getAllAttachmentNames();
				if (attachments != null && attachments.length > 0) {
					// attachments[0] is looked up as stored, and only the returned path is
					// rewritten by modifyFileSeparationChar.
					return this.modifyFileSeparationChar(iec.getAttachment(attachments[0]));
				}
				return null;
			}
		} catch (Exception e) {
			throw new ServerOperationFailed(e);
		}
	}

	public String[] getAllAttachmentNames(IflowEnactmentContextIntf iec) throws ServerOperationFailed {
		String[] attachmentNames = null;
		try {
			attachmentNames = iec.getAllAttachmentNames();
			if (attachmentNames != null && attachmentNames.length > 0) {
				for (int i = 0; i < attachmentNames.length; i++) {
					// Names are rewritten in place in the array that iec returned. A null element
					// stays null, and a blank one fails the whole call.
					attachmentNames[i] = this.modifyFileSeparationChar(attachmentNames[i]);
				}
			}
			return attachmentNames;
		} catch (Exception e) {
			throw new ServerOperationFailed(e);
		}
	}

	public String getUDATypeByName(IflowEnactmentContextIntf iec, String UDAName) throws ServerOperationFailed {
		try {
			int type = iec.getProcessAttributeType(UDAName);
			// These are the type names that updateUDAByXML recognises, and any other code gives
			// null.
			switch (type) {
			case 0:
				return "Boolean";
			case 1:
				return "String";
			case 2:
				return "Integer";
			case 3:
				return "Float";
			case 4:
				return "Long";
			}
			return null;
		} catch (Exception e) {
			throw new ServerOperationFailed(e); 
		}
	}

	/*
	 * if the passed in XML string is not null, generate a map from the xml
	 * String
	 */
	public Map getXMLMap(String xmlString) throws Exception {
		// Null input yields an empty map. Hashtable rejects null keys and values, so putAll throws
		// if the generated map holds any.
		final Hashtable xmlHash = new Hashtable();
		if (xmlString != null) {
			XMLUtility xmlUtil = new XMLUtility();
			synchronized (xmlUtil) {
				XMLUtility.generateMap(xmlString);
				xmlHash.putAll(xmlUtil.getXmlMap());
			}
		}
		return xmlHash;
	}

	/*
	 * get CDATA information by passing the node name in the XML
	 */
	public String getCdataByName(String responseXML, String base, String elementName) {
		try {
			DOMUtility DOMUtil = new DOMUtility(responseXML, base);
			// Any parse or lookup failure returns null, the same result as a missing element.
			return DOMUtil.getCdataByName(elementName);
		} catch (Exception ex) {
			return null;
		}
	}
	/*
	 * Checks string for null / "null" string. Trim blank spaces
	 */
	public String trim(String string)
	{
    	// The literal text "null" counts as no value.
    	if (string != null && !string.equals("null"))
			return string.trim();
		else
			return null;
    }
	
}
