/*
 * Holds one client listener's settings: what its events start, where their data goes, and the
 * workflow server login. The settings are filled through the setters and the addFixedUdas calls,
 * then written back as one XML element by toXML. Every field starts as null, and fixedUdas starts
 * empty.
 */
package com.belnonex.iflow.utilities;

import java.util.Vector;

/**
 * One clientlistener of clientlisteners.xml: which template its events start, the UDA that takes
 * the event's data, the workflow server and account it logs in with, and its fixed UDAs.
 */
public class ClientListenerHelper {

    private String sourceID;
    private String handlerType;
    private String templateName;
    private String dataUdaName;
    private String flowServerType;
    private String flowServerName;
    private String flowServerUserID;
    private String flowServerPassword;
    /**
     * A raw Vector holding FixedUdaBean elements. It keeps insertion order and allows duplicates.
     */
    private Vector fixedUdas = new Vector(); //<FixedUdaBean>

    public String getSourceID() { return sourceID; }
    public void setSourceID(String sourceID) { this.sourceID = sourceID; }
    public String getHandlerType() { return handlerType; }
    public void setHandlerType(String handlerType) { this.handlerType = handlerType; }
    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public String getDataUdaName() { return dataUdaName; }
    public void setDataUdaName(String dataUdaName) { this.dataUdaName = dataUdaName; }
    public String getFlowServerType() { return flowServerType; }
    public void setFlowServerType(String flowServerType) { this.flowServerType = flowServerType; }
    public String getFlowServerName() { return flowServerName; }
    public void setFlowServerName(String flowServerName) { this.flowServerName = flowServerName; }
    public String getFlowServerUserID() { return flowServerUserID; }
    public void setFlowServerUserID(String flowServerUserID) { this.flowServerUserID = flowServerUserID; }
    public String getFlowServerPassword() { return flowServerPassword; }
    public void setFlowServerPassword(String flowServerPassword) { this.flowServerPassword = flowServerPassword; }

    /**
     * Appends without any duplicate check, so adding the same name twice yields two entries in
     * both getFixedUdas and toXML.
     */
    public void addFixedUdas(FixedUdaBean fixedUda) {
        fixedUdas.addElement(fixedUda);
    }

    /**
     * Copies the elements into a new array sized to the current count. Changing that array does
     * not change the listener's list, but the beans themselves are shared. With no fixed UDAs, the
     * result is an empty array.
     */
    public FixedUdaBean[] getFixedUdas() {
        FixedUdaBean[] udas = new FixedUdaBean[fixedUdas.size()];
        fixedUdas.copyInto(udas);
        return udas;
    }

    /**
     * The listener as a clientlistener element of clientlisteners.xml, the password left out.
     */
    public String toXML() {
        // StringBuffer.append writes a null String as the text "null". For example, if setSourceID
        // was never called, the output begins <clientlistener id="null">. The other unset fields
        // behave the same way.
        StringBuffer sb = new StringBuffer("<clientlistener id=\"").append(sourceID).append("\">");
        sb.append("<handlertype>").append(handlerType).append("</handlertype>");
        sb.append("<templatename>").append(templateName).append("</templatename>");
        sb.append("<dataudaname>").append(dataUdaName).append("</dataudaname>");
        sb.append("<servertype>").append(flowServerType).append("</servertype>");
        sb.append("<servername>").append(flowServerName).append("</servername>");
        sb.append("<userid>").append(flowServerUserID).append("</userid>");
        // Fixed UDAs are written in the order they were added, with one fixeduda element each.
        // With none, no fixeduda element appears.
        for (int i = 0; i < fixedUdas.size(); i++) {
            FixedUdaBean uda = (FixedUdaBean)fixedUdas.elementAt(i);
            sb.append("<fixeduda><name>").append(uda.getName()).append("</name><value>")
              .append(uda.getValue()).append("</value></fixeduda>");
        }
        // The closing tag is appended last, after every fixeduda element.
        return sb.append("</clientlistener>").toString();
    }
}
