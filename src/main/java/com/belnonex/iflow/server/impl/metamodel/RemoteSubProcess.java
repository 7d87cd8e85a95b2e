package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.AsapUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.intf.DbConnection;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.ArrowTypeEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.NotificationClassEnum;
import com.belnonex.iflow.server.dataobjects.NotificationTypeEnum;
import com.belnonex.iflow.server.dataobjects.ScriptTypesEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.instancesimpl.ProcessInstanceTxn;
import com.belnonex.iflow.server.impl.notificationimpl.AINotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.intf.TWFProcessDefinition;
import com.belnonex.iflow.server.intf.TWFProcessInstance;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

/**
 * Activity type for sub-process nodes. The two fields elementFormDefault and contextDataOrder are
 * overwritten by every ASAP creation and read right after, so their values always come from the
 * most recent GetProperties response handled by this object.
 */
public
class RemoteSubProcess
extends ActivityType
{
  /**
   * Logger tagged "RemoteSubProcess". Level 0 is used for failures and level 1 for dumps of
   * request and response documents.
   */
  private DebugLog dLog;
  
  /**
   * SOAP envelope namespace, its prefix and the attribute that declares it. The prefix includes
   * the colon, so element names are built by concatenation, e.g. soapPrefix+"Body" gives
   * "env:Body".
   */
  String soapUri = "http://schemas.xmlsoap.org/soap/envelope/";
  String soapPrefix = "env:";
  String soapNSattr = "xmlns:env";
  
  /**
   * ASAP namespace triplet, built the same way as the SOAP one, e.g. asapPrefix+"Request" gives
   * "as:Request".
   */
  String asapUri = "http://www.oasis-open.org/asap/0.9/asap.xsd";
  String asapPrefix = "as:";
  String asapNSattr = "xmlns:as";
  
  /**
   * Prefix and declaring attribute for the remote sub-process's context-data namespace. The
   * namespace value itself comes from the remote schema's targetNamespace at run time, and it is
   * declared only when elementFormDefault is "qualified".
   */
  String iflowNSPrefix = "pd:";
  String iflowNSattr = "xmlns:pd";
  
  /**
   * Value of the remote schema's elementFormDefault attribute, set by getContextDataNamespace.
   * createAsapRemoteSubProcess compares it with "qualified" to decide whether context-data
   * elements get the "pd:" prefix. It stays null until the first GetProperties exchange.
   */
  private String elementFormDefault = null;
  
  /**
   * Names of the elements in the remote ContextDataType sequence, in schema order. Rebuilt on
   * every GetProperties call and used to order the items written into the CreateInstance request.
   */
  private Vector contextDataOrder;

  /**
   * Passes every flag straight to ActivityType and only adds the logger.
   */
  public
  RemoteSubProcess(String        name,
                   int           type,
                   String        description,
                   boolean       hasWorkItem,
                   boolean       hasBodyScript,
                   boolean       hasEpilogScript,
                   ServerEnvServices svcs)
  {
    super(name, type, description, hasWorkItem, hasBodyScript, hasEpilogScript, svcs);
    this.dLog = new DebugLog ("RemoteSubProcess");
  }
  
  /**
   * Sends an ASAP GetPropertiesRq to the factory at subProcDefUri and returns the targetNamespace
   * of the schema found under ContextDataSchema in the reply. As a side effect it sets
   * elementFormDefault and contextDataOrder. pid and aid are used only to build the observer URI
   * sent as SenderKey. Any exception raised while connecting, building, sending or reading is
   * rethrown as ServerOperationFailed 10098, with the URI and the linkage user name as parameters.
   */
  private String getContextDataNamespace(String subProcDefUri, long pid, long aid) throws ServerOperationFailed
  {
    if (DebugLog.TRACE_INF) {dLog.prn("getContextDataNamespace()"); }
    
    // Declared outside the try so the finally block can disconnect whatever was opened.
    HttpURLConnection conn = null;
    try
    {
      // The cast to HttpURLConnection requires an http or https URL. Any other scheme throws, and
      // the catch below converts that into ServerOperationFailed.
      URL url = new URL(subProcDefUri);
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestProperty("Accept", "text/xml");
      
      // HTTP Basic credentials: "user:password" encoded as UTF-8 bytes and then Base64. For
      // example, "u:p" becomes "dTpw", giving the header "Basic dTpw".
      Base64.Encoder encoder = Base64.getEncoder();
      String userPass = SystemEnvironment.vSwapLinkageUserName + ":" + SystemEnvironment.vSwapLinkagePassword;
      String base64UserPass = encoder.encodeToString(userPass.getBytes("UTF-8"));
      conn.setRequestProperty("Authorization", "Basic "+ base64UserPass);
      // The SOAP 1.1 HTTP binding expects a SOAPAction header. It is sent empty here, and the
      // operation is carried by the body element.
      conn.setRequestProperty("SOAPAction", "");
      
      conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      // POST with output enabled, so getOutputStream can carry the serialized envelope.
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // Namespace-aware, so createElementNS gives the Envelope, Request and GetPropertiesRq
      // elements real namespaces.
      docFactory.setNamespaceAware(true);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      Document doc = builder.newDocument();
      
      // The namespaces are declared as explicit attributes on the envelope. Children made with
      // plain createElement, such as Header and SenderKey, carry only a prefixed name, and these
      // declarations let the receiver resolve those prefixes once the text is parsed.
      Element envelopeTag = doc.createElementNS(soapUri, soapPrefix+"Envelope");
      envelopeTag.setAttribute(asapNSattr, asapUri);
      envelopeTag.setAttribute(soapNSattr, soapUri);
      doc.appendChild(envelopeTag);
      
      // The Header/Request block carries the ASAP routing keys: SenderKey is this activity's
      // observer URI and ReceiverKey is the factory URI being called.
      Element headerTag = doc.createElement(soapPrefix+"Header");
      envelopeTag.appendChild(headerTag);
      Element requestTag = doc.createElementNS(asapUri, asapPrefix+"Request");
      headerTag.appendChild(requestTag);
      // The observer URI points back at this server's ActivityObserver page. For example, base B
      // with pid 12 and aid 34 gives B + "ActivityObserver.jsp?pid=12&aid=34".
      String observerURI = SystemEnvironment.vTWFServerEMailBaseURL + "ActivityObserver.jsp?pid=" + pid + "&aid=" + aid;
      Element senderKeyTag = doc.createElement(asapPrefix+"SenderKey");
      senderKeyTag.appendChild(doc.createTextNode(observerURI));
      requestTag.appendChild(senderKeyTag);
      
      Element receiverKeyTag = doc.createElement(asapPrefix+"ReceiverKey");
      receiverKeyTag.appendChild(doc.createTextNode(subProcDefUri));
      requestTag.appendChild(receiverKeyTag);
      
      // Set to "Yes" because the reply is read synchronously from the same connection below.
      Element responseRequiredTag = doc.createElement(asapPrefix+"ResponseRequired");
      responseRequiredTag.appendChild(doc.createTextNode("Yes"));
      requestTag.appendChild(responseRequiredTag);
      
      Element bodyTag = doc.createElement(soapPrefix+"Body");
      envelopeTag.appendChild(bodyTag);
      // The body is a single empty GetPropertiesRq element, so the request asks for every factory
      // property.
      Element getPropertiesTag = doc.createElementNS(asapUri, asapPrefix+"GetPropertiesRq");
      bodyTag.appendChild(getPropertiesTag);
      
      dLog.prn(1, "Sending ASAP Factory GetProperties Request", doc);
      
      DOMSource docSource = new DOMSource(doc);
      
      // The transformer serializes the DOM straight into the request stream. The call to
      // getInputStream below completes the exchange and waits for the reply.
      OutputStream out = conn.getOutputStream();
      StreamResult outResult = new StreamResult(out);
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      
      transformer.transform(docSource, outResult);
      
      // Separate namespace-aware parser for the reply. Without namespace awareness, DOM
      // getLocalName() returns null and the equals calls in the schema scan below would throw.
      DocumentBuilderFactory docFactory2 = DocumentBuilderFactory.newInstance();
      docFactory2.setNamespaceAware(true);
      // the remote response must not pull in external entities
      docFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory2.setExpandEntityReferences(false);
      DocumentBuilder builder2 = docFactory2.newDocumentBuilder();
      
      InputStream is = conn.getInputStream();
      
      // An HTTP error status makes getInputStream throw an IOException, which reaches the catch
      // block. Otherwise parse reads the whole reply document.
      Document result = builder2.parse(is);
      
      dLog.prn(1, "Received ASAP Factory GetProperties Response", result);
      // The streams are closed after parsing. The finally block disconnects the connection on both
      // the success path and the failure path.
      out.close();
      is.close();
      
      // The reply is walked as Envelope, then Body, GetPropertiesRs, ContextDataSchema and schema.
      // The schema's targetNamespace becomes the return value.
      Element resultRoot = result.getDocumentElement();
      Element bodyElement = AsapUtils.getNamedChildElement(resultRoot, "Body");
      Element methodElement = AsapUtils.getNamedChildElement(bodyElement, "GetPropertiesRs");
      Element cdsElement = AsapUtils.getNamedChildElement(methodElement, "ContextDataSchema");
      Element schemaElement = AsapUtils.getNamedChildElement(cdsElement, "schema");
      
      String contextDataNamespace = schemaElement.getAttribute("targetNamespace");
      
      // Stored for createAsapRemoteSubProcess. Any value other than exactly "qualified" leads to
      // unprefixed context-data element names there.
      this.elementFormDefault = schemaElement.getAttribute("elementFormDefault");
      
      // A fresh Vector on each call, so names from an earlier factory do not pile up.
      this.contextDataOrder = new Vector();
      
      Element[] schemaSubElements = AsapUtils.getAllChildElements(schemaElement);
      // Only direct children of schema are scanned, and only a complexType named ContextDataType
      // counts. The element children of its sequence are recorded by name in document order. For
      // example, a sequence of Amount then DueDate gives the order [Amount, DueDate].
      for (int i=0; i<schemaSubElements.length; i++)
      {
        Element e = schemaSubElements[i];
        
        if (e.getLocalName().equals("complexType") &&
            e.getAttribute("name").equals("ContextDataType"))
        {
          Element sequenceElement = AsapUtils.getNamedChildElement(e, "sequence");
          Element[] sequenceSubElements = AsapUtils.getAllChildElements(sequenceElement);
          for (int j=0; j<sequenceSubElements.length; j++)
          {
            Element dataItemElement = sequenceSubElements[j];
            // Non-element particles in the sequence, such as choice or any, are skipped and add no
            // name.
            if (dataItemElement.getLocalName().equals("element"))
            {
              String dataItemName = dataItemElement.getAttribute("name");
              this.contextDataOrder.add(dataItemName);
            }
          }
        }
      }
      
      return contextDataNamespace;
    }
    catch (Exception e)
    {
      // Every failure is reported with the same code. Parameter 0 is the factory URI without the
      // "asap:" prefix and parameter 1 is the linkage user.
      ServerOperationFailed sof = new ServerOperationFailed(10098, e);
      
      sof.setParam(0, subProcDefUri);
      sof.setParam(1, SystemEnvironment.vSwapLinkageUserName);
      
      dLog.prn(0, "getContextDataNamespace: " + e);
      
      throw sof;
    }
    finally
    {
      // conn is still null when the URL or openConnection call fails, so the null check keeps the
      // finally block from throwing.
      if (conn != null)
      {
        conn.disconnect();
      }
    }
  }
  
  /**
   * Creates and starts a remote instance over ASAP. It first calls GetProperties, then builds a
   * CreateInstanceRq with StartImmediately, ObserverKey, Name, Subject, Description and
   * ContextData, and reads the InstanceKey from the CreateInstanceRs reply. It then records
   * history, persists the transaction and updates both actInst and the cached activity array. It
   * returns the same enactmentResult it was given, with one notification added.
   */
  private EventSet createAsapRemoteSubProcess(TWFProcessInstance procInst,
                                              TWFProcessDefinition procDef,
                                              ProcessInstanceTxn procInstTxn,
                                              ActivityInstanceStruct actInst,
                                              ActivityDefinitionStruct actDef,
                                              TWFEvent event,
                                              DbConnection dbConnection,
                                              EventSet enactmentResult)
  throws ServerOperationFailed
  {
    if (DebugLog.TRACE_INF) {dLog.prn("createAsapRemoteSubProcess()"); }
    // Drops the five characters of "asap:". handleEvent calls this method only for URIs with that
    // prefix, so "asap:" + X becomes X.
    String subProcDefUri = actDef.subProcessDefinitionURI.substring(5); // remove "asap:"
    
    HttpURLConnection conn = null;
    try
    {
      // Must come before the request is built: it sets elementFormDefault and contextDataOrder,
      // which the ContextData section below depends on. It opens and closes its own connection.
      String contextDataNamespace = getContextDataNamespace(subProcDefUri,procInstTxn.procInstStruct.processInstanceId, actInst.activityInstanceId);
      
      // A second, separate connection to the same factory URL carries the CreateInstance request.
      URL url = new URL(subProcDefUri);
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestProperty("Accept", "text/xml");
      
      Base64.Encoder encoder = Base64.getEncoder();
      String userPass = SystemEnvironment.vSwapLinkageUserName + ":" + SystemEnvironment.vSwapLinkagePassword;
      String base64UserPass = encoder.encodeToString(userPass.getBytes("UTF-8"));
      conn.setRequestProperty("Authorization", "Basic "+ base64UserPass);
      conn.setRequestProperty("SOAPAction", "");
      
      conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      docFactory.setNamespaceAware(true);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      Document doc = builder.newDocument();
      
      Element envelopeTag = doc.createElementNS(soapUri, soapPrefix+"Envelope");
      envelopeTag.setAttribute(asapNSattr, asapUri);
      envelopeTag.setAttribute(soapNSattr, soapUri);
      doc.appendChild(envelopeTag);
      
      Element headerTag = doc.createElement(soapPrefix+"Header");
      envelopeTag.appendChild(headerTag);
      Element requestTag = doc.createElementNS(asapUri, asapPrefix+"Request");
      headerTag.appendChild(requestTag);
      // Same observer URI as in the GetProperties call. It is sent both as SenderKey and as
      // ObserverKey, so the remote instance reports back to this activity.
      String observerURI = SystemEnvironment.vTWFServerEMailBaseURL + "ActivityObserver.jsp?pid=" + procInstTxn.procInstStruct.processInstanceId + "&aid=" + actInst.activityInstanceId;
      Element senderKeyTag = doc.createElement(asapPrefix+"SenderKey");
      senderKeyTag.appendChild(doc.createTextNode(observerURI));
      requestTag.appendChild(senderKeyTag);
      
      Element receiverKeyTag = doc.createElement(asapPrefix+"ReceiverKey");
      receiverKeyTag.appendChild(doc.createTextNode(subProcDefUri));
      requestTag.appendChild(receiverKeyTag);
      
      Element responseRequiredTag = doc.createElement(asapPrefix+"ResponseRequired");
      responseRequiredTag.appendChild(doc.createTextNode("Yes"));
      requestTag.appendChild(responseRequiredTag);
      
      Element bodyTag = doc.createElement(soapPrefix+"Body");
      envelopeTag.appendChild(bodyTag);
      Element createInstanceRqTag = doc.createElementNS(asapUri, asapPrefix+"CreateInstanceRq");
      bodyTag.appendChild(createInstanceRqTag);
      // StartImmediately "true" asks the factory to start the new instance at once, which matches
      // the WaitingOnSubProcess state set after the reply.
      Element startImmediatelyTag = doc.createElement(asapPrefix+"StartImmediately");
      startImmediatelyTag.appendChild(doc.createTextNode("true"));
      createInstanceRqTag.appendChild(startImmediatelyTag);
      Element observerKeyTag = doc.createElement(asapPrefix+"ObserverKey");
      observerKeyTag.appendChild(doc.createTextNode(observerURI));
      createInstanceRqTag.appendChild(observerKeyTag);
      // Name takes the parent instance's label, Subject its title and Description its description.
      Element nameTag = doc.createElement(asapPrefix+"Name");
      nameTag.appendChild(doc.createTextNode(procInstTxn.procInstStruct.label));
      createInstanceRqTag.appendChild(nameTag);
      Element subjectTag = doc.createElement(asapPrefix+"Subject");
      subjectTag.appendChild(doc.createTextNode(procInstTxn.procInstStruct.title));
      createInstanceRqTag.appendChild(subjectTag);
      Element descriptionTag = doc.createElement(asapPrefix+"Description");
      descriptionTag.appendChild(doc.createTextNode(procInstTxn.procInstStruct.description));
      createInstanceRqTag.appendChild(descriptionTag);
      Element contextDataTag = doc.createElement(asapPrefix+"ContextData");
      // In qualified form, ContextData declares xmlns:pd as the remote target namespace, so the
      // "pd:"-prefixed items created below resolve into it.
      if (this.elementFormDefault.equals("qualified"))
      {
        contextDataTag.setAttribute(iflowNSattr, contextDataNamespace);
      }
      createInstanceRqTag.appendChild(contextDataTag);
      
      // context data
      SubProcessPD privateData = null;
      DataMapping dataMap = null;
      
      // resolving the data mapping from the activity definition
      if (actDef.privateData.length > 0)
      {
        // The activity definition's private data holds the sub-process settings as UTF-8 XML. It
        // is converted to SubProcessPD to get the data mapping. An empty array leaves dataMap
        // null, which yields an empty mapping list below.
        privateData = (SubProcessPD)SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
        dataMap = privateData.getDataMapping();
      }
      
      // START: Guard clause
      Vector dataMapElemList = (dataMap != null) ? dataMap.getDataMappingElements() : new Vector();
      // The parent process definition's data set is the set of names a mapping source may refer
      // to.
      DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
      DataSetDefinitionElementStruct[] sourceDataSetElems = sourceDataSet.elements;
      
      // Each mapping's source name must exist in the parent's data set, checked by a linear search
      // per mapping. The first miss throws 10438 naming that element before any request is sent.
      // An empty mapping list skips the check.
      boolean found = false;
      for(int i=0; i < dataMapElemList.size(); i++)
      {
        found = false;
        for(int j=0; j < sourceDataSetElems.length; j++)
        {
          if(((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName.equals(sourceDataSetElems[j].name))
          {
            found = true;
            break;
          }
        }
        if(!found)
        {
          ServerOperationFailed sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName + "' could not be found.");
          dLog.prn(0, "resolveDataMapping: " + sof);
          throw sof;
        }
      }
      // END: Guard clause
      
      String[] sourceNames = new String[dataMapElemList.size()];
      
      // extracting source name/value list
      for(int i=0; i < dataMapElemList.size(); i++)
      {
        // sourceNames follows mapping-list order, and duplicates are passed on as they are.
        sourceNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName;
      }
      // Current values of the mapped parent data items, returned as name/value structs.
      NameValueStruct[] piDataItems = procInst.getProcessDataSetElements(sourceNames);
      
      // Items that will go into ContextData, in the remote schema's order rather than the mapping
      // order.
      Vector finalDataMap = new Vector();
      
      // For each schema name, the first mapping that targets it and has fromSource set picks the
      // fetched item named by its source. That item is renamed to the target and appended. Schema
      // names without such a mapping are left out, and so are mappings whose target is not in the
      // schema. For example, order [A, B] with mappings y→A and x→B gives A with y's value, then B
      // with x's value.
      for(int i = 0; i < this.contextDataOrder.size(); i++)
      {
        String contextDataElementName = (String)this.contextDataOrder.elementAt(i);
        for(int j = 0; j < dataMapElemList.size(); j++)
        {
          DataMappingElement dme = (DataMappingElement)dataMapElemList.elementAt(j);
          String targetName = dme.targetDataSetElementName;
          boolean input = dme.fromSource;
          if(targetName.equals(contextDataElementName) && input)
          {
            String sourceName = dme.sourceDataSetElementName;
            
            for(int k = 0; k < piDataItems.length; k++)
            {
              if (piDataItems[k].name.equals(sourceName))
              {
                // The fetched struct is renamed in place, so a later mapping that uses the same
                // source name no longer finds it by that name.
                piDataItems[k].name = targetName;
                finalDataMap.addElement(piDataItems[k]);
                break;
              }
            }
            
            // Ends the search for this schema name after the first matching input mapping, whether
            // or not a value was found.
            break;
          }
        }
      }
      
      // creating the contextData values
      NameValueStruct nvs = null;
      // Element names are "pd:" plus the item name in qualified form and the bare name otherwise,
      // e.g. Amount becomes "pd:Amount". They are made with createElement, so the prefix is
      // literal text that the xmlns:pd declaration on ContextData resolves.
      for(int i = 0; i < finalDataMap.size(); i++)
      {
        nvs = (NameValueStruct)finalDataMap.elementAt(i);
        String elementName = null;
        if (this.elementFormDefault.equals("qualified"))
        {
          elementName = iflowNSPrefix + nvs.name;
        }
        else
        {
          elementName = nvs.name;
        }
        Element dataItemNameTag = doc.createElement(elementName);
        String dataItemValue = nvs.ve.value;
        
        // date values are converted to the XSD date format
        if (nvs.ve.type == 9)
        {
          dataItemValue = AsapUtils.convIflowDateToXsdDate(dataItemValue);
        }
        
        dataItemNameTag.appendChild(doc.createTextNode(dataItemValue));
        contextDataTag.appendChild(dataItemNameTag);
      }
      
      dLog.prn(1, "Sending ASAP CreateInstance Request", doc);
      
      // sending the request and receiving the reply
      DOMSource docSource = new DOMSource(doc);
      
      // Same send-and-parse sequence as in getContextDataNamespace, on this method's own
      // connection.
      OutputStream out = conn.getOutputStream();
      StreamResult outResult = new StreamResult(out);
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      
      transformer.transform(docSource, outResult);
      
      DocumentBuilderFactory docFactory2 = DocumentBuilderFactory.newInstance();
      docFactory2.setNamespaceAware(true);
      // the remote response must not pull in external entities
      docFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory2.setExpandEntityReferences(false);
      DocumentBuilder builder2 = docFactory2.newDocumentBuilder();
      
      InputStream is = conn.getInputStream();
      
      Document result = builder2.parse(is);
      
      dLog.prn(1, "Received ASAP CreateInstance Response", result);
      out.close();
      is.close();
      
      // The InstanceKey under Body/CreateInstanceRs becomes the sub-process instance URI. It is
      // then written to actInst, the database, the history event type and the cached activity
      // array.
      Element resultRoot = result.getDocumentElement();
      Element bodyElement = AsapUtils.getNamedChildElement(resultRoot, "Body");
      Element methodElement = AsapUtils.getNamedChildElement(bodyElement, "CreateInstanceRs");
      
      actInst.subProcessInstanceURI = AsapUtils.getChildTagValue(methodElement, "InstanceKey");
      
      // creating history event for create subprocess
      TWFEvent evt = new TWFEvent();
      // History record of the creation, e.g. key K gives event type "Create-Remote-Sub-Process:K".
      // The producer is the parent process, the consumer is this activity, and responsible is
      // copied from the triggering event.
      evt.historyId          = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
      evt.eventType          = "Create-Remote-Sub-Process" + ":" + actInst.subProcessInstanceURI;
      evt.eventCode          = HistoryEventCodeEnum.CreateSubProcess.value();
      evt.eventData          = WFElement.DEFAULT_BINARY_DATA;
      evt.timeStamp          = (new java.util.Date()).getTime();
      evt.responsible        = event.responsible;
      evt.isHandled          = 4;
      evt.producerType       = WFElement.METATYPE_PROCESS;
      evt.producerId         = procInstTxn.procInstStruct.processInstanceId;
      evt.consumerType       = WFElement.METATYPE_ACTIVITY;
      evt.consumerId         = actInst.activityInstanceId;
      evt.processInstanceId  = procInstTxn.procInstStruct.processInstanceId;
      
      // Persistence order: the event's DB object is refreshed, the transaction is flushed, the
      // instance URI is written to the activity-instance row keyed by event.consumerId, and then
      // the history row is created.
      evt.updateDBObj();
      procInstTxn.updateForEnactment(dbConnection);    
      
      dbConnection.updatePFSubProcURI(DbObjectTypeEnum.ActivityInstance, event.consumerId, 
                                      actInst.subProcessInstanceURI);
      
      dbConnection.createHistory(evt.getDBObj());
      
      
      // The struct returned by updateProcessInstance replaces the cached one, so the loop below
      // edits the refreshed copy.
      procInstTxn.procInstStruct = svcs.updateProcessInstance(
          procInstTxn.procInstStruct, dbConnection, true,
          DbObjectTypeEnum.ActivityInstance, event.consumerId, 4);
      
      int i;
      // Finds this activity in the cached array by id and sets its URI and WaitingOnSubProcess
      // state. If no entry matches, the array is unchanged, but actInst is still updated below.
      for (i=0; i<procInstTxn.procInstStruct.activities.length; i++)
      {
        if (procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId)
        {
          procInstTxn.procInstStruct.activities[i].subProcessInstanceURI = actInst.subProcessInstanceURI;
          procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
          break;
        }
      }
      actInst.state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
      
      // State-change notification carrying the activity's new state. serializedData starts as an
      // empty array and is then replaced by the serialized form of aind.
      NotificationInfo ni = null;
      ni = new NotificationInfo();
      AINotificationData aind = new AINotificationData();
      aind.eventType = NotificationTypeEnum.StateChange.value();
      aind.eventClass = NotificationClassEnum.ActivityInstance.value();
      aind.activityInstanceId = actInst.activityInstanceId;
      aind.processInstanceId = actInst.processInstanceId;
      aind.activityInstanceState = actInst.state;
      ni.data = aind;
      ni.serializedData = new byte[0];
      ni.serializedData = AINotificationData.convertToByteArray(aind);
      enactmentResult.addNotificationEvent(ni);
      return enactmentResult;
    }
    catch (Exception e)
    {
      // Reported with the prefix-stripped URI as parameter 0, matching getContextDataNamespace.
      ServerOperationFailed sof = new ServerOperationFailed(10098, e);
    
      sof.setParam(0, subProcDefUri);
      sof.setParam(1, SystemEnvironment.vSwapLinkageUserName);
      
      dLog.prn(0, "createAsapRemoteSubProcess: " + e);
      
      throw sof;
    }
    finally
    {
      if (conn != null)
      {
        conn.disconnect();
      }
    }
  }
  
  /**
   * Creates and starts a remote instance with the plain "swap" protocol in one request, with no
   * properties lookup. The request has method CREATEPROCESSINSTANCE, a requestId, the observer,
   * subject, description, contextData, custom attributes, globalKey and startImmediately. An
   * "exception" child in the reply is turned into ServerOperationFailed, and otherwise the reply's
   * "key" child becomes the instance URI. Context-data items keep mapping order and unprefixed
   * names. Persistence, state change and notification follow the ASAP path.
   */
  private EventSet createSwapRemoteSubProcess(TWFProcessInstance procInst, //instances
                                              TWFProcessDefinition procDef,
                                              ProcessInstanceTxn procInstTxn, 
                                              ActivityInstanceStruct actInst,
                                              ActivityDefinitionStruct actDef, //definitions
                                              TWFEvent event,
                                              DbConnection dbConnection,
                                              EventSet enactmentResult //other stuff
                                              )
  throws ServerOperationFailed
  {
    if (DebugLog.TRACE_INF) {dLog.prn("createSwapRemoteSubProcess()"); }
    
    HttpURLConnection conn = null;
    try
    {
      // substring(5) drops "swap:". Unlike the ASAP request, no Content-Type or SOAPAction header
      // is set here.
      URL url = new URL(actDef.subProcessDefinitionURI.substring(5)); // remove "swap:"
      conn = (HttpURLConnection)url.openConnection();
      conn.setRequestProperty("Accept", "text/xml");
      
      Base64.Encoder encoder = Base64.getEncoder();
      String userPass = SystemEnvironment.vSwapLinkageUserName + ":" + SystemEnvironment.vSwapLinkagePassword;
      String base64UserPass = encoder.encodeToString(userPass.getBytes("UTF-8"));
      conn.setRequestProperty("Authorization", "Basic "+ base64UserPass);
      
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // A default factory with no namespace awareness, since the swap request uses only unprefixed
      // element names.
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      Document doc = builder.newDocument();
      
      Element swapTag = doc.createElement("swap");
      doc.appendChild(swapTag);
      Element methodTag = doc.createElement("method");
      methodTag.appendChild(doc.createTextNode("CREATEPROCESSINSTANCE"));
      swapTag.appendChild(methodTag);
      // requestId is the server name followed by a random signed long from a new Random. For
      // example, server "S" and a draw of -42 give "S-42".
      Random rand = new Random();
      String randomRequestId = SystemEnvironment.vTWFServerName + Long.toString(rand.nextLong());
      Element requestIdTag = doc.createElement("requestId");
      requestIdTag.appendChild(doc.createTextNode(randomRequestId));
      swapTag.appendChild(requestIdTag);
      String serverName = SystemEnvironment.vTWFServerName;
      // Same observer URI form as on the ASAP path, sent as the observer element.
      String observerURI = SystemEnvironment.vTWFServerEMailBaseURL + "ActivityObserver.jsp?pid=" 
                         + procInstTxn.procInstStruct.processInstanceId + "&aid=" 
                         + actInst.activityInstanceId;
      Element observerTag = doc.createElement("observer");
      observerTag.appendChild(doc.createTextNode(observerURI));
      swapTag.appendChild(observerTag);
      
      Element subjectTag = doc.createElement("subject");
      // The subject here takes the parent's label, whereas the ASAP path sends the title as
      // Subject and the label as Name.
      subjectTag.appendChild(doc.createTextNode(procInstTxn.procInstStruct.label));
      swapTag.appendChild(subjectTag);
      Element descriptionTag = doc.createElement("description");
      descriptionTag.appendChild(doc.createTextNode(procInstTxn.procInstStruct.description));
      swapTag.appendChild(descriptionTag);
      
      
      // context data
      SubProcessPD privateData = null;
      // Mapping resolution from private data is identical to the ASAP path.
      DataMapping dataMap = null;
      
      // resolving the data mapping from the activity definition
      if (actDef.privateData.length > 0)
      {
        privateData = (SubProcessPD)SubProcessPD.convertFromXML(new String(actDef.privateData, "UTF-8"));
        dataMap = privateData.getDataMapping();
      }
      
      // START: Guard clause
      Vector dataMapElemList = (dataMap != null) ? dataMap.getDataMappingElements() : new Vector();
      // Parallel arrays indexed like the mapping list, so sourceNames[j] and targetNames[j] come
      // from the same mapping.
      String[] sourceNames = new String[dataMapElemList.size()];
      String[] targetNames = new String[dataMapElemList.size()];
      NameValueStruct[] sourceAVL = null;
      NameValueStruct[] targetAVL = null;
      DataSetDefinitionElementStruct[] sourceDataSetElems = null;
      
      // extracting source/target name/value list
      for(int i=0; i < dataMapElemList.size(); i++)
      {
        sourceNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName;
        targetNames[i] = ((DataMappingElement)dataMapElemList.elementAt(i)).targetDataSetElementName;
      }
      DataSetDefinitionStruct sourceDataSet = procDef.getProcessDataSetDefinition();
      sourceDataSetElems = sourceDataSet.elements;
      
      // Same existence check on source names as the ASAP path, and it likewise runs before
      // anything is sent.
      boolean found = false;
      for(int i=0; i < dataMapElemList.size(); i++)
      {
        found = false;
        for(int j=0; j < sourceDataSetElems.length; j++)
        {
          if(((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName.equals(sourceDataSetElems[j].name))
          {
            found = true;
            break;
          }
        }
        if(!found)
        {
          ServerOperationFailed sof = new ServerOperationFailed(10438, "While mapping from Parent Process to SubProcess '" + ((DataMappingElement)dataMapElemList.elementAt(i)).sourceDataSetElementName + "' could not be found.");
          dLog.prn(0, "resolveDataMapping: " + sof);
          throw sof;
        }
      }
      
      sourceAVL = procInst.getProcessDataSetElements(sourceNames);
      
      Vector finalDataMap = new Vector();
      
      // Walks the mappings in list order. For each one with fromSource set, the first fetched item
      // with the matching source name is renamed to the target and appended. For example, x→A as
      // input and y→B not as input give only A.
      for(int j = 0; j < sourceNames.length; j++)
      {
        if(((DataMappingElement)dataMapElemList.elementAt(j)).fromSource)
        {
          for(int k = 0; k < sourceAVL.length; k++)
          {
            if ((sourceAVL[k].name).equals(sourceNames[j]))
            {
              sourceAVL[k].name = targetNames[j];
              finalDataMap.addElement(sourceAVL[k]);
              break;
            }
          }            
        }
      }
      
      // Added before the custom attributes, so the document order is description, contextData, any
      // custom elements, globalKey, startImmediately.
      Element contextDataTag = doc.createElement("contextData");
      swapTag.appendChild(contextDataTag);
      NameValueStruct nvs = null;
      for(int k = 0; k < finalDataMap.size(); k++)
      { 
        nvs = (NameValueStruct)finalDataMap.elementAt(k);
        // Each item name becomes an element name. A name that is not a legal XML name makes
        // createElement throw a DOMException, which the catch below rewraps.
        Element dataItemNameTag = doc.createElement(nvs.name);
        dataItemNameTag.appendChild(doc.createTextNode(nvs.ve.value));
        contextDataTag.appendChild(dataItemNameTag);
      }
      
      // custom attributes
      boolean globalKeyTagAdded = false;
      // Process data items named "_custom…" become top-level elements without the leading
      // underscore, e.g. "_customPriority" becomes customPriority. "_globalKey" does not start
      // with "_custom", so it reaches the else branch and becomes globalKey.
      NameValueStruct[] customNvs = procInstTxn.dataItemValues.getAll();
      for (int i=0; i<customNvs.length; i++)
      {
        if (customNvs[i].name.startsWith("_custom"))
        {
          Element customAttributeTag = doc.createElement(customNvs[i].name.substring(1)); // strip the leading underscore
          customAttributeTag.appendChild(doc.createTextNode(customNvs[i].ve.value));  
          swapTag.appendChild(customAttributeTag);
        }
        else if (customNvs[i].name.equals("_globalKey"))
        {
          Element globalKeyTag = doc.createElement(customNvs[i].name.substring(1)); // strip the leading underscore
          globalKeyTag.appendChild(doc.createTextNode(customNvs[i].ve.value));  
          swapTag.appendChild(globalKeyTag);
          globalKeyTagAdded = true;
        }
      }
      // Ensures the request always has a globalKey element, left empty when the process has no
      // "_globalKey" item.
      if (!globalKeyTagAdded)
      {
        Element globalKeyTag = doc.createElement("globalKey");
        swapTag.appendChild(globalKeyTag);
      }
      
      // startImmediately "true" asks for the new instance to start at once.
      Element startImmediatelyTag = doc.createElement("startImmediately");
      startImmediatelyTag.appendChild(doc.createTextNode("true"));
      swapTag.appendChild(startImmediatelyTag);
      
      DOMSource docSource = new DOMSource(doc);
      
      OutputStream out = conn.getOutputStream();
      StreamResult outResult = new StreamResult(out);
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      
      transformer.transform(docSource, outResult);
      
      DocumentBuilderFactory docFactory2 = DocumentBuilderFactory.newInstance();
      docFactory2.setNamespaceAware(true);
      // the remote response must not pull in external entities
      docFactory2.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory2.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory2.setExpandEntityReferences(false);
      DocumentBuilder builder2 = docFactory2.newDocumentBuilder();
      
      InputStream is = conn.getInputStream();
      
      Document result = builder2.parse(is);
      
      // The swap reply has no envelope. The exception and key elements are looked up directly
      // under the root.
      Element resultRoot = result.getDocumentElement();
      
      out.close();
      is.close();
      // transfer exception from the linkaged TWFServer, if any
      Element exception = AsapUtils.getNamedChildElement(resultRoot, "exception");
      if (exception != null)
      {
        // throwExceptionFromSwap never returns normally, so the key is read only from a reply
        // without an exception element.
        throwExceptionFromSwap(exception, actDef.subProcessDefinitionURI, SystemEnvironment.vSwapLinkageUserName);
      }
      
      // The "key" child of the reply root becomes the sub-process instance URI.
      actInst.subProcessInstanceURI = AsapUtils.getChildTagValue(resultRoot, "key");
      
      // creating history event for create subprocess
      TWFEvent evt = new TWFEvent();
      // Same history record, persistence order and state update as the ASAP path.
      evt.historyId          = svcs.getObjectIDFactory().getDBObjectID(DbObjectTypeEnum.History);
      evt.eventType          = "Create-Remote-Sub-Process" + ":" + actInst.subProcessInstanceURI;
      evt.eventCode          = HistoryEventCodeEnum.CreateSubProcess.value();
      evt.eventData          = WFElement.DEFAULT_BINARY_DATA;
      evt.timeStamp          = (new java.util.Date()).getTime();
      evt.responsible        = event.responsible;
      evt.isHandled          = 4;
      evt.producerType       = WFElement.METATYPE_PROCESS;
      evt.producerId         = procInstTxn.procInstStruct.processInstanceId;
      evt.consumerType       = WFElement.METATYPE_ACTIVITY;
      evt.consumerId         = actInst.activityInstanceId;
      evt.processInstanceId  = procInstTxn.procInstStruct.processInstanceId;
      
      evt.updateDBObj();
      procInstTxn.updateForEnactment(dbConnection);    
      
      dbConnection.updatePFSubProcURI(DbObjectTypeEnum.ActivityInstance, event.consumerId, 
                                      actInst.subProcessInstanceURI);
      
      dbConnection.createHistory(evt.getDBObj());
      
      
      procInstTxn.procInstStruct = svcs.updateProcessInstance(
          procInstTxn.procInstStruct, dbConnection, true,
          DbObjectTypeEnum.ActivityInstance, event.consumerId, 4);
      
      int i;
      for (i=0; i<procInstTxn.procInstStruct.activities.length; i++)
      {
        if (procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId)
        {
          procInstTxn.procInstStruct.activities[i].subProcessInstanceURI = actInst.subProcessInstanceURI;
          procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
          break;
        }
      }
      actInst.state = ActivityInstanceStatesEnum.WaitingOnSubProcess.value();
      
      NotificationInfo ni = null;
      ni = new NotificationInfo();
      AINotificationData aind = new AINotificationData();
      aind.eventType = NotificationTypeEnum.StateChange.value();
      aind.eventClass = NotificationClassEnum.ActivityInstance.value();
      aind.activityInstanceId = actInst.activityInstanceId;
      aind.processInstanceId = actInst.processInstanceId;
      aind.activityInstanceState = actInst.state;
      ni.data = aind;
      ni.serializedData = new byte[0];
      ni.serializedData = AINotificationData.convertToByteArray(aind);
      enactmentResult.addNotificationEvent(ni);
      return enactmentResult;
    }
    catch (Exception e)
    {
      // Unlike the ASAP path, parameter 0 is the full definition URI with the "swap:" prefix, and
      // the code is 10092.
      ServerOperationFailed sof = new ServerOperationFailed(10092, e);
      
      sof.setParam(0, actDef.subProcessDefinitionURI);
      sof.setParam(1, SystemEnvironment.vSwapLinkageUserName);
      
      dLog.prn(0, "createSwapRemoteSubProcess: " + e);
      
      throw sof;
    }
    finally
    {
      if (conn != null)
      {
        conn.disconnect();
      }
    }
  }
  
  /**
   * Turns a remote swap exception element into ServerOperationFailed 10091. Parameters 0 to 3 are
   * the calling URI, the linkage user, and the remote code and msg child values.
   */
  private void throwExceptionFromSwap(Element exception, String throwingURI, String swapLinkageUser) throws ServerOperationFailed
  {
    String exceptionCode = AsapUtils.getChildTagValue(exception, "code");
    String exceptionMessage = AsapUtils.getChildTagValue(exception, "msg");
    
    ServerOperationFailed sof = null;
    
    sof = new ServerOperationFailed(10091);
    sof.setParam(0, throwingURI);
    sof.setParam(1, swapLinkageUser);
    sof.setParam(2, exceptionCode);
    sof.setParam(3, exceptionMessage);
    
    throw sof;
  }

  /**
   * Loads the process instance, its definition, the enactment transaction and the target activity
   * instance, throwing a distinct code when any of them is missing. It looks up the expectation
   * whose arrow label equals the event type, then switches on the activity's state to create the
   * remote instance, treat the event as a duplicate, complete or deactivate. Exceptions raised
   * inside are rethrown wrapped as 10456.
   */
  public EventSet handleEvent(TWFEvent event, DbConnection dbConnection)
  throws ServerOperationFailed
  {
    if (DebugLog.TRACE_INF) {dLog.prn("handleEvent(event)"); }

    // The result set is filled by the helper methods and returned. The duplicate path returns it
    // empty.
    EventSet enactmentResult      = new EventSet();
    TWFProcessInstance procInst   = null;
    TWFProcessDefinition procDef  = null;
    ProcessInstanceTxn procInstTxn       = null;
    ActivityInstanceStruct actInst  = null;
    ActivityDefinitionStruct actDef = null;

    ArrowInstanceStruct[] expts      = null;
    // Declared outside the loop on purpose: afterwards i is the index of the matching expectation,
    // or expts.length when none matched.
    int i = -1;
    
 
    try {

      // Lookup through the lifecycle cache. A null result throws 10005 with the instance id.
      procInst = (TWFProcessInstance)
                  svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessInstanceElement, event.processInstanceId, null);
      if (procInst == null)
          throw new ServerOperationFailed(10005,
                                          "id : " + event.processInstanceId);
      procDef = procInst.getProcessDefinition();
      if (procDef == null)
          throw new ServerOperationFailed(10003);

      // The enactment transaction holds the activity instances keyed by Long id, so
      // event.consumerId selects this activity.
      procInstTxn = (ProcessInstanceTxn)procInst.getTxnForEnactment();
      if (procInstTxn == null)
          throw new ServerOperationFailed(10005);

      // get activity instance

      actInst = (ActivityInstanceStruct)procInstTxn.activities.get(new Long(event.consumerId));
      // A consumer id not present in the transaction throws 10015 naming the id.
      if (actInst == null)
          throw new ServerOperationFailed(10015, "activity Id: " + event.consumerId);

      // get the activity definition.

      actDef = procDef.getActivityDefinition(actInst.activityDefinitionId);

    // check if this is a valid and expected event

      expts = procInst.getExpectations(actInst.activityInstanceId);

      // Compares the event type with each expected arrow's label and stops at the first match. For
      // example, labels [go, stop] with event "stop" leave i=1, and event "other" leaves i=2,
      // equal to the length.
      for (i=0; i<expts.length; i++)
      {
        ArrowDefinitionStruct arwDef = null;
        arwDef = procDef.getArrowDefinition(expts[i].arrowDefinitionId);

        if (event.eventType.equals(arwDef.label))
        {
          break;
        }
      }

    // handle different current activity states and expected events.

      switch (actInst.state)
      {
        // In these two states the event must match an expectation or be __EditActivate or
        // __EditDeActivate. Otherwise it throws 10456.
        case 0:
        case 5:
        {
          if ((i >= expts.length) && 
              (!event.eventType.equals("__EditActivate") && 
               !event.eventType.equals("__EditDeActivate")))
          {
            throw new ServerOperationFailed(10456, "Illegal event : " + event.eventType);
          }
          
        // The enactment context shared by the body script and the Java action set, bound to this
        // process instance and activity.
        ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst,
            actInst.activityInstanceId);          
          
        // The body script runs only when it is non-blank, and before the remote call, so it can
        // change data items that the mapping then sends.
        if (actDef.bodyScript != null && actDef.bodyScript.trim().length() > 0)
        {

              sec.evaluateScript(actDef.bodyScript, ScriptTypesEnum.from_int(1).toString());
         }
          
          // handling JavaActionSet
          if (actDef.bodyJavaActionSet != null && actDef.bodyJavaActionSet.length() > 0)
          {
            // Java actions run after the script and before the remote creation.
            JavaActionEngine.executeJavaActionSet(actDef.bodyJavaActionSet, sec, svcs);
          }
        
          // The prefix selects the protocol. A URI with neither prefix makes no remote call and
          // returns enactmentResult unchanged.
          if (actDef.subProcessDefinitionURI.startsWith("swap:"))
          {
            enactmentResult = createSwapRemoteSubProcess(procInst, 
                                                         procDef, 
                                                         procInstTxn, 
                                                         actInst, 
                                                         actDef, 
                                                         event, 
                                                         dbConnection, 
                                                         enactmentResult);           
          } else if (actDef.subProcessDefinitionURI.startsWith("asap:"))
          {
            // The ASAP path returns the same set with its notification added.
            enactmentResult = createAsapRemoteSubProcess(procInst, 
                                                         procDef, 
                                                         procInstTxn, 
                                                         actInst, 
                                                         actDef, 
                                                         event, 
                                                         dbConnection, 
                                                         enactmentResult);
          }
          
          /* should return the updated value */
          return(enactmentResult);
        }
        // In this state a matching expectation is treated as a duplicate. Otherwise only
        // "__Complete…" event types and __EditDeActivate are accepted, and anything else throws
        // 10456.
        case 4:
        {
          // Duplicate: the event's history row is marked handled with value 2 and nothing else
          // changes.
          if (i < expts.length)
          {
              dLog.prn (1, "Received duplicate event: " + event.eventType + ", id: " + event.producerId);
              event.isHandled = 2;
              dbConnection.updatePFisHandled(DbObjectTypeEnum.History, event.historyId, event.isHandled);
              return(enactmentResult);
          }
          else if ((event.eventType.startsWith("__Complete")) || event.eventType.equals("__EditDeActivate"))
          {
            if (event.eventType.equals("__EditDeActivate"))
            {
              // Deactivation closes the activity and persists it, marks the event handled, and
              // queues a notification. It does not run the epilogue or activate any outgoing
              // arrow.
              actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
              procInstTxn.procInstStruct = svcs.updateProcessInstance(procInstTxn.procInstStruct, dbConnection, true, 
                  DbObjectTypeEnum.ActivityInstance, event.consumerId, 5);
              event.isHandled = 1;
              dbConnection.updatePFisHandled(DbObjectTypeEnum.History,
                  event.historyId, event.isHandled);
              
              NotificationInfo ni = null;
              ni = new NotificationInfo();
              AINotificationData aind = new AINotificationData();
              aind.eventType = NotificationTypeEnum.StateChange.value();
              aind.eventClass = NotificationClassEnum.ActivityInstance.value();
              aind.activityInstanceId = actInst.activityInstanceId;
              aind.processInstanceId = actInst.processInstanceId;
              aind.activityInstanceState = actInst.state;
              ni.data = aind;
              ni.serializedData = new byte[0];
              ni.serializedData = AINotificationData.convertToByteArray(aind);
              enactmentResult.addNotificationEvent(ni);
              return(enactmentResult);
            }
            
            // Completion runs the epilogue, activates the chosen arrow and closes the activity.
            enactmentResult = completeRemoteSubProcess(procInst,
                                                       procInstTxn, 
                                                       actInst, 
                                                       actDef, 
                                                       event, 
                                                       enactmentResult, 
                                                       dbConnection);
          }
          else
          {
              // Any other event type in this state is illegal.
              throw new ServerOperationFailed(10456,
                                                "Illegal event : " +event.eventType);
          }
          return(enactmentResult);
        }
        default:
        {
          // Any state other than the three handled above is rejected.
          throw new ServerOperationFailed(10456, "Activity state unknown");
        }
      }

    } 
    catch (Exception e) 
    {
      // Exceptions raised in the steps above are rethrown wrapped as 10456 together with the
      // original.
      ServerOperationFailed sof =  new ServerOperationFailed(10456, e);
      dLog.prn(0, "handleEvent: " + sof);
      throw sof;
    }
  }
  

  public
  int
  getMetaType()
  {
    // Reports the activity metatype, the same one the history events use for their consumer.
    return WFElement.METATYPE_ACTIVITY.value();
  }

  public
  int
  getType()
  {
    // Derived from getActivityType, so it always equals SubProcessNode's value.
    return  this.getActivityType().value();
  }

  public ActivityTypeEnum getActivityType()
  {
    // Fixed: every remote sub-process activity reports itself as a sub-process node.
    return ActivityTypeEnum.SubProcessNode;
  }
  
  /**
   * Runs the epilogue script and Java actions, picks the outgoing arrow instance named in the
   * event type, and handles an __Activate event for it through an Arrow object into the same
   * enactmentResult. It then persists, marks the event handled and closes the activity in both
   * actInst and the cached array. Failures are rethrown as 10094.
   */
  private EventSet completeRemoteSubProcess(TWFProcessInstance procInst,
                                             ProcessInstanceTxn procInstTxn, 
                                             ActivityInstanceStruct actInst,
                                             ActivityDefinitionStruct actDef,
                                             TWFEvent event,
                                             EventSet enactmentResult,
                                             DbConnection dbConnection)
  throws ServerOperationFailed
  {
    if (DebugLog.TRACE_INF) {dLog.prn("completeRemoteSubProcess()"); }

    ArrowInstanceStruct[]  oblgs   = null;

    try 
    {
      // Context for the epilogue script and Java actions. Both run before the arrow is chosen, so
      // they see the activity still open.
      ServerEnactmentContextImpl sec = new ServerEnactmentContextImpl(procInst,
                                                                    actInst.activityInstanceId);
      if (actDef.epilogueScript != null && actDef.epilogueScript.trim().length() > 0)
      {
        sec.evaluateScript(actDef.epilogueScript, ScriptTypesEnum.from_int(2).toString());
      }
      
      // handling JavaActionSet
      if (actDef.epilogueJavaActionSet != null && actDef.epilogueJavaActionSet.length() > 0)
      {
        JavaActionEngine.executeJavaActionSet(actDef.epilogueJavaActionSet, sec, svcs);
      }
      // The arrow label is the text after the first ":". For example, "__Complete:Approved" gives
      // "Approved". With no colon, indexOf returns -1 and substring(0) gives the whole event type,
      // e.g. "__Complete", which is then matched as a label.
      int index = event.eventType.indexOf(":");
      String choiceArrow = event.eventType.substring(index+1);
      boolean choiceArrowFound = false;

      // Obligations are this activity's outgoing arrow instances, and their labels are matched
      // below.
      oblgs = procInst.getObligations(actInst.activityInstanceId);
      
      long choiceArrowInstanceId = 0;
      
      // choiceArrow comes from substring and cannot be null. It is empty only when the event type
      // ends with ":", e.g. "__Complete:".
      if (choiceArrow != null && !choiceArrow.equals(""))
      {
        // The first obligation whose label equals the choice wins.
        for (int i=0; i < oblgs.length; i++)
        {
          if (choiceArrow.equals(oblgs[i].label))
          {
            choiceArrowInstanceId = oblgs[i].arrowInstanceId;
            choiceArrowFound = true;
            break;
          }
        }
      }
      else
      {
        // With an empty choice the first obligation is used. If there are no obligations, indexing
        // oblgs[0] throws, and the catch below rethrows it as 10094.
        choiceArrowInstanceId = oblgs[0].arrowInstanceId;
        choiceArrowFound = true;
      }

      // A named choice that matches no obligation throws 10089 with the label and the activity id.
      if (!choiceArrowFound)
      {
        ServerOperationFailed sof = new ServerOperationFailed(10089);
        sof.setParam(0, choiceArrow);
        sof.setParam(1, actInst.activityInstanceId);
        throw sof;
      }

      // activate the appropriate arrow instance.

      TWFEvent evt = new TWFEvent();
      // The activation event goes from this activity to the chosen arrow instance, is attributed
      // to "__process" and starts unhandled (value 0).
      evt.eventType          = "__Activate";
      evt.eventCode          = WFElement.DEFAULT_EVENT_CODE;
      evt.eventData          = WFElement.DEFAULT_BINARY_DATA;
      evt.timeStamp          = (new java.util.Date()).getTime();
      evt.responsible        = "__process";
      evt.isHandled          = 0;
      evt.producerType       = WFElement.METATYPE_ACTIVITY;
      evt.producerId         = event.consumerId;
      evt.consumerType       = WFElement.METATYPE_ARROW;
      evt.consumerId         = choiceArrowInstanceId;
      evt.processInstanceId  = event.processInstanceId;

      // Event to activate the arrow instance, is UNHANDLED, but enactment should not wait for this event.
      ArrowType arrwType = new Arrow("Arrow", ArrowTypeEnum.Arrow.value(), "Arrow", false, true,  true, svcs);
      // The arrow handles the event at once and writes its results into the same enactmentResult.
      // The arrow id is then recorded as modified.
      arrwType.handleEvent(evt, dbConnection, enactmentResult);
      enactmentResult.addModifiedIds(WFElement.METATYPE_ARROW, new Long(choiceArrowInstanceId));

      // The transaction is flushed before the instance update with value 5, and the triggering
      // event is then marked handled with value 1.
      procInstTxn.updateForEnactment(dbConnection);
      
      procInstTxn.procInstStruct = svcs.updateProcessInstance(
          procInstTxn.procInstStruct, dbConnection, true,
          DbObjectTypeEnum.ActivityInstance, event.consumerId, 5);
      
      event.isHandled = 1;
      dbConnection.updatePFisHandled(DbObjectTypeEnum.History,
                                      event.historyId, event.isHandled);

      // Closes this activity's entry in the refreshed cached array. If no id matches, only actInst
      // is changed.
      for (int i=0; i<procInstTxn.procInstStruct.activities.length; i++)
      {
        if (procInstTxn.procInstStruct.activities[i].activityInstanceId == actInst.activityInstanceId)
        {
          procInstTxn.procInstStruct.activities[i].state = ActivityInstanceStatesEnum.AisClosed.value();
          break;
        }
      }

      actInst.state = ActivityInstanceStatesEnum.AisClosed.value();
      
      // Notification of the closed state, built the same way as on the create paths.
      NotificationInfo ni = null;
      ni = new NotificationInfo();
      AINotificationData aind = new AINotificationData();
      aind.eventType = NotificationTypeEnum.StateChange.value();
      aind.eventClass = NotificationClassEnum.ActivityInstance.value();
      aind.activityInstanceId = actInst.activityInstanceId;
      aind.processInstanceId = actInst.processInstanceId;
      aind.activityInstanceState = actInst.state;
      ni.data = aind;
      ni.serializedData = new byte[0];
      ni.serializedData = AINotificationData.convertToByteArray(aind);
      enactmentResult.addNotificationEvent(ni);
      return(enactmentResult);
    } 
    catch (Exception e) 
    {
      ServerOperationFailed sof = new ServerOperationFailed(10094, e);
      dLog.prn(0, "completeRemoteSubProcess: " + sof);
      throw sof;
    }
  }
  /**
   * Delegates unchanged to ActivityType, so remote sub-process definitions get no checks beyond
   * the shared ones.
   */
  public  boolean  validateDefinition (ProcessDefinitionStruct procDefStruct,
                                      long actDefId)
                                      throws ServerOperationFailed
    
  {
    return super.validateDefinition(procDefStruct, actDefId);
  }
}
