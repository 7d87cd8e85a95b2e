/*
 * Interactive console client for a SOAP workflow web service, built on Apache Axis dynamic
 * invocation. main takes the username and password from the command line, then loops: getOptions
 * prints a numbered menu, getInput reads ids and values from one shared standard-input reader, and
 * a switch calls one method per remote operation. Each operation method runs init for a fresh
 * Service, builds a Call with the endpoint, operation name and SOAP encoding, declares username
 * and password followed by its own parameters, invokes it and prints the result. A String result
 * is treated as the server's error message. Bean and attachment types are registered on each Call,
 * using factory classes that loadClass resolves on first use and caches in static fields.
 */
import com.belnonex.iflow.webservices.ObjList;
import com.belnonex.iflow.webservices.UdaStruct;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * Each instance holds one username/password pair, sent as the first two arguments of every remote
 * call, plus the Service most recently made by init.
 */
public class IFWSClient {
    /**
     * Every operation parses this into a java.net.URL on each call, so a malformed value makes
     * each operation fail with an exception that its own catch prints.
     */
    public static final String TARGET_URL = "http://localhost:9004/iflowws/services/IFWebServices";
    /**
     * Namespace of every operation QName. The type-mapping QNames spell the same literal inline
     * rather than using this constant, so a change must be made in both places.
     */
    public static final String TARGET_URN = "urn:ifws";
    /**
     * These two constants are the SOAP parameter names; the values sent come from the constructor
     * arguments.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    /**
     * One shared, static reader over System.in, so the static getInput can use it and lines
     * already buffered carry over between prompts instead of being lost to a second reader.
     */
    final static BufferedReader br =  new BufferedReader(new InputStreamReader(System.in));

    /**
     * Overwritten by init at the start of every operation, just before createCall uses it.
     */
    Service srv;
    String username;
    String password;

    public IFWSClient(String username, String password){
        this.username = username;
        this.password = password;
    }

    /**
     * If the Service constructor throws, the error is printed and srv keeps its previous value,
     * which is null before the first success; createCall then fails inside the caller's try.
     */
    void init(){
        prn("init");
        try{
           srv = new Service();
        }catch(Exception e){
           prn("init", e);
        }
    }

     /**
      * The three list menu options differ only in the remote operation name they pass; the result
      * is always printed as an ObjList array.
      */
     void getMyPlans(){
	getMyIFlowObjects("getMyTemplateList");
     }
     void getMyProcesses(){
	getMyIFlowObjects("getMyProcessList");
     }
     void getMyWorkItems(){
	getMyIFlowObjects("getMyWorkItemList");
     }
    /**
     * Registers ObjList as a bean type, declares the two credential parameters and an array
     * return, invokes the call, and hands the raw result to printObjListArray, which handles both
     * error strings and empty arrays.
     */
    void getMyIFlowObjects(String methodName){
        prn("getMyIFlowObjects");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            QName qname = new QName("urn:ifws","ObjList");
            // Each ternary loads a Class on first use and stores it in a static field, so later
            // calls reuse it. loadClass turns a missing class into NoClassDefFoundError, an Error
            // that catch (Exception) does not stop.
            call.registerTypeMapping(objListClass == null ? (objListClass = loadClass("com.belnonex.iflow.webservices.ObjList")) : objListClass,
                        qname,
                        (beanSerializerFactoryClass == null ? (beanSerializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanSerializerFactory")) : beanSerializerFactoryClass),
                        (beanDeserializerFactoryClass == null ? (beanDeserializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanDeserializerFactory")) : beanDeserializerFactoryClass));

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, methodName));

            // Selects SOAP rpc/encoded style, which carries the xsd types declared for each
            // parameter below.
            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            // invoke matches arguments to parameters by position, so the order of addParameter
            // calls must equal the order of the Object array passed to invoke.
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            // With the ObjList mapping registered above, Axis can deserialize the array elements
            // as ObjList beans.
            call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

            ret = call.invoke( new Object[]{ username, password });

            printObjListArray(ret);

        } catch (Exception e) {
            prn("getMyIFlowObjects",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Starts a process from a plan id and prints the new process id the server returns.
     */
    void startProcess(long planId){
        prn("startProcess");
        Call  call   = null;
        Object ret = null;
        Long procId = null;

        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "startProcess"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            // Sent as xsd:long; invoke receives the primitive boxed as a Long.
            call.addParameter("planid"   , org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.XSD_LONG);

            ret = call.invoke( new Object[]{ username, password, new Long(planId) });

            // The return is declared xsd:long, but the check allows for a String coming back as an
            // error. Testing for String first keeps it from reaching the Long cast.
            if(ret instanceof String){
                prn("getTemplateList:ret error=" + ret);
            }else{
                // Any other non-Long result throws ClassCastException, which the catch below
                // prints; a null result casts to null and prints as "Process Id= null".
                procId = (Long)ret;
                prn("Process Id= "  + procId);
            }

        } catch (Exception e) {
            prn("startProcess",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Fetches the user data items of one process as UdaStruct beans and prints the name, type and
     * value of each.
     */
    void getUserData(long processId){
        prn("getUserData");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            // Same registration pattern as the list call, but for UdaStruct. It reuses the bean
            // factory classes already cached by any earlier call.
            QName qname = new QName("urn:ifws","UdaStruct");
            call.registerTypeMapping(udaStructClass == null ? (udaStructClass = loadClass("com.belnonex.iflow.webservices.UdaStruct")) : udaStructClass,
                        qname,
                        (beanSerializerFactoryClass == null ? (beanSerializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanSerializerFactory")) : beanSerializerFactoryClass),
                        (beanDeserializerFactoryClass == null ? (beanDeserializerFactoryClass = loadClass("org.apache.axis.encoding.ser.BeanDeserializerFactory")) : beanDeserializerFactoryClass));

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getUserData"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("processid"   , org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

            ret = call.invoke( new Object[]{ username, password, new Long(processId) });

            if(ret instanceof String){
                prn("getUserData: error= " + ret);
            }else{
                // A null result passes the cast and leads to the early return below, so neither a
                // null nor an empty array prints anything.
                UdaStruct[] uda = (UdaStruct[])ret;
                if(uda == null || uda.length == 0){
                    return;
                }
                for (int i=0; i<uda.length; i++) {
                    prn("Uda Name= " + uda[i].getName());
                    prn("Uda Type= " + uda[i].getType());
                    prn("Uda Value= " + uda[i].getValue());
                }
            }

        } catch (Exception e) {
            prn("getUserData",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Adds one named, typed user data item to a process; the server replies with a boolean whose
     * text is printed.
     */
    void addUserDataItem(long processId, String userDataName, String userDataType, String userDataValue){
        prn("addUserDataItem");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "addUserDataItem"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("processid"    , org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            // The name, type and value strings go out as typed in; nothing here checks the type
            // against the list main prints.
            call.addParameter("userdataname" , org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("userdatatype" , org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("userdatavalue", org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);

            ret = call.invoke( new Object[]{ username, password, new Long(processId), userDataName, userDataType, userDataValue});

            if(ret instanceof String){
                prn("addUserDataItem:error= " + ret);
            }else{
                prn("addUserDataItem= " + ret.toString());
            }

        } catch (Exception e) {
            prn("addUserDataItem",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Changes the value of an existing user data item. Unlike addUserDataItem, it sends no type,
     * so the call has five parameters.
     */
    void modifyUserDataItem(long processId, String userDataName, String userDataValue){
        prn("modifyUserDataItem");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "modifyUserDataItem"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("processid", org.apache.axis.Constants.XSD_LONG  , javax.xml.rpc.ParameterMode.IN);
            call.addParameter("userdataname", org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("userdatavalue", org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);

            ret = call.invoke( new Object[]{ username, password, new Long(processId), userDataName, userDataValue});

            if(ret instanceof String){
                prn("modifyUserDataItem:error= " + ret);
            }else{
                prn("modifyUserDataItem= " + ret.toString());
            }

        } catch (Exception e) {
            prn("modifyUserDataItem",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Asks for the choices available on a work item and prints them one per line under a header.
     */
    void getWorkItemChoices(long workItemId){
        prn("getWorkItemChoices");
        Call  call   = null;
        Object ret   = null;
        String[] choice = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getWorkItemChoices"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("workitemid", org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

            ret = call.invoke( new Object[]{ username, password, new Long(workItemId)});

            if(ret instanceof String){
                prn("getWorkItemChoices:error= " + ret);
            }else{
                // The array return is cast to String[]; an array with another element type would
                // throw ClassCastException, caught and printed below.
                choice = (String[])ret;

                if(choice == null || choice.length == 0){
                    return;
                }
                prn("Choices: ");
                for (int i=0; i<choice.length; i++) {
                    prn(choice[i]);
                }
            }

        } catch (Exception e) {
            prn("getWorkItemChoices",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Submits a work item with the given choice string and prints the boolean text the server
     * returns.
     */
    void submitWorkItem(long workItemId, String choice){
        prn("submitWorkItem");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "submitWorkItem"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("workitemid", org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("choice"    , org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.XSD_BOOLEAN);

            ret = call.invoke( new Object[]{ username, password, new Long(workItemId), choice});

           if(ret instanceof String){
                prn("submitWorkItem:error= " + ret);
            }else{
                prn("submitWorkItem: " + ret.toString());
            }

        } catch (Exception e) {
            prn("submitWorkItem",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Local "plan" maps to the remote "template" operation, just as getMyPlans calls
     * getMyTemplateList.
     */
    void getPlanState(long planId){
        prn("getPlanState");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getTemplateState"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("planid"   , org.apache.axis.Constants.XSD_LONG  , javax.xml.rpc.ParameterMode.IN);
            // The return is a string, so a state and an error message both arrive as a String and
            // print the same way; a result of any other type prints nothing.
            call.setReturnType(org.apache.axis.Constants.XSD_STRING);

            ret = call.invoke( new Object[]{ username, password, new Long(planId)});

            if(ret instanceof String){
                prn("getPlanState: " + ret);
            }

        } catch (Exception e) {
            prn("getPlanState",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Same call shape as getPlanState, keyed by process id.
     */
    void getProcessState(long processId){
        prn("getProcessState");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getProcessState"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("processid"   , org.apache.axis.Constants.XSD_LONG  , javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.XSD_STRING);

            ret = call.invoke( new Object[]{ username, password, new Long(processId)});

            if(ret instanceof String){
                prn("getProcessState: " + ret);
            }

        } catch (Exception e) {
            prn("getProcessState",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Same call shape as getPlanState, keyed by work item id.
     */
    void getWorkItemState(long workItemId){
        prn("getWorkItemState");
        Call  call   = null;
        Object ret = null;
        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getWorkItemState"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("workitemid"   , org.apache.axis.Constants.XSD_LONG  , javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.XSD_STRING);

            ret = call.invoke( new Object[]{ username, password, new Long(workItemId)});

            if(ret instanceof String){
                prn("getWorkItemState: " + ret);
            }

        } catch (Exception e) {
            prn("getWorkItemState",e);
        }finally{
            call.removeAllParameters();
        }
    }

    //Process Attachments
    void getAttachmentList(long processId){  //pass Process ID
        // Lists the attachment names of a process and prints them under a header; a null or empty
        // array prints nothing.
        prn("getAttachmentList");
        Call  call   = null;
        Object ret   = null;
        String[] res = null;

        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getAttachmentList"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("processid", org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            call.setReturnType(org.apache.axis.Constants.SOAP_ARRAY);

            ret = call.invoke( new Object[]{ username, password, new Long(processId)});

            if(ret instanceof String){
                prn("getAttachmentList:error " + ret);
            }else{
                res = (String[])ret;

                if(res == null || res.length == 0){
                    return;
                }
                prn("Attachments :");
                for (int i=0; i<res.length; i++) {
                    prn(res[i]);
                }
            }

        } catch (Exception e) {
            prn("getAttachmentList",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Downloads one named attachment of a process as a DataHandler and prints its contents through
     * writeTheFile.
     */
    void getAttachment(long processId, String attachmentName){  //pass Process ID
        prn("getAttachment");
        Call  call   = null;
        Object ret = null;

        try {
            init();
            call = (Call)srv.createCall();

            call.setTargetEndpointAddress( new java.net.URL(TARGET_URL) );
            call.setOperationName(new QName(TARGET_URN, "getAttachment"));

            call.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
            call.addParameter(USERNAME, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter(PASSWORD, org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("processid", org.apache.axis.Constants.XSD_LONG, javax.xml.rpc.ParameterMode.IN);
            call.addParameter("attachmentname", org.apache.axis.Constants.XSD_STRING, javax.xml.rpc.ParameterMode.IN);

            QName qname = new QName("urn:ifws","DataHandler");
            // Registers DataHandler with the JAF serializer factories so the reply is turned into
            // a DataHandler object. Like the bean factories, these classes are cached in static
            // fields after first use.
            call.registerTypeMapping(dataHandlerClass == null ? (dataHandlerClass = loadClass("javax.activation.DataHandler")) : dataHandlerClass,
                        qname,
                        (jafDataHandlerSerializerFactoryClass == null ? (jafDataHandlerSerializerFactoryClass = loadClass("org.apache.axis.encoding.ser.JAFDataHandlerSerializerFactory")) : jafDataHandlerSerializerFactoryClass),
                        (jafDataHandlerDeserializerFactoryClass == null ? (jafDataHandlerDeserializerFactoryClass = loadClass("org.apache.axis.encoding.ser.JAFDataHandlerDeserializerFactory")) : jafDataHandlerDeserializerFactoryClass));

            // The return type is the registered QName, not an xsd constant, which ties
            // deserialization to the mapping above.
            call.setReturnType(qname);

            ret = call.invoke( new Object[]{ username, password, new Long(processId), attachmentName});

            // Three outcomes: a String is printed as an error, a DataHandler is read, and any
            // other result is ignored without output.
            if(ret instanceof String){
               prn("getAttachment:error " + ret);
            }else if(ret instanceof DataHandler){
                DataHandler dh = (DataHandler)ret;
                String fname = dh.getName();
                prn("Received File: " + fname);
                File f = new File(fname);
                // The stream is closed in finally however writeTheFile returns. writeTheFile also
                // catches its own exceptions, so closing is the main job here.
                InputStream in = dh.getInputStream();
                try{
                    writeTheFile(in);
                }finally{
                    in.close();
                }
            }

        } catch (Exception e) {
            prn("getAttachment",e);
        }finally{
            call.removeAllParameters();
        }
    }

    /**
     * Drains the stream to its end into a ByteArrayOutputStream. available() only estimates the
     * size: with an estimate of 0 the buffer holds 1 byte, so a 3-byte attachment takes three
     * reads of 1 byte and a fourth read returning -1.
     */
    void writeTheFile(InputStream is){
       StringBuffer sb = null;
       try {
            // at least one byte so read() can make progress and reach end of stream
            byte[] bytes = new byte[Math.max(is.available(), 1)];
            int b  = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            sb =  new StringBuffer();

           while((b = is.read(bytes)) != -1){
                // The bytes are collected and decoded once with the platform default charset. The
                // whole attachment is then printed to standard output, not written to a file.
                bos.write(bytes, 0, b);
           }
           // The StringBuffer holds just this one decoded string before it is printed.
           sb.append(new String(bos.toByteArray()));
           prn("The content of Attachment: ");
           prn(sb.toString());
       }catch (Exception e) {
            prn("writeTheFile", e);
       }
    }

    /**
     * Shared printer for the three list operations: a String is printed as an error, a null or
     * empty array prints nothing, and each ObjList shows its Name then its Id.
     */
    void printObjListArray(Object ret){
        prn("printObjListArray");
        ObjList[] obj = null;
        try {
           if(ret instanceof String){
                prn("printObjListArray: error=" + ret);
           }else{
                   // A result that is neither a String nor an ObjList array throws
                   // ClassCastException here, which the catch below prints.
                   obj = (ObjList[])ret;
                   if(obj == null || obj.length == 0){
                       return;
                   }
                   for (int i=0; i<obj.length; i++) {
                       prn("Name= "  + obj[i].getName());
                       prn("Id= "  + obj[i].getId());
                   }
           }
        } catch (Exception e) {
            prn("printObjListArray",e);
        }
    }
    /**
     * With fewer than two arguments, it prints usage and exits with status 0; extra arguments are
     * ignored.
     */
    public static void main(String [] args) {
        if(args.length < 2){
            prn("Usage: java IFWSClient username password");
            System.exit(0);
        }
        IFWSClient client = new IFWSClient(args[0], args[1]);

        int option = 0;

        // Runs until getOptions yields 15, which it also returns at end of input, so a closed
        // stdin ends the loop.
        while(true){
            option = client.getOptions();
            try{
            switch(option){
                case 1: client.getMyPlans();
                        break;

                case 2: client.getMyProcesses();
                        break;

                case 3: client.getMyWorkItems();
                        break;

                case 4: {
                        // Long.parseLong throws NumberFormatException on non-numeric input, and on
                        // null when input has ended. The catch below the switch reports it and the
                        // menu is shown again. The same applies to every id prompt below.
                        long planId = Long.parseLong(getInput("Plan Id"));
                        client.startProcess(planId);
                        break;
                }
                case 5: {
                        long procId = Long.parseLong(getInput("Process Id"));
                        client.getUserData(procId);
                        break;
                }
                case 6: {
                        long procId = Long.parseLong(getInput("Process Id"));
                        // getInput returns null at end of input; null strings are passed through
                        // to the remote call unchanged.
                        String varName = getInput("UserDataItem Name:");

                        // Printed as a hint only; the type text is sent as typed, and the server
                        // decides whether it is valid.
                        prn("Supported Types: BOOLEAN,INTEGER,FLOAT,STRING,LONG");
                        String varType = getInput("UserDataItem Type:");
                        String varValue = getInput("UserDataItem Value:");
                        client.addUserDataItem(procId, varName, varType, varValue);
                        break;
                }
                case 7: {
                        long procId = Long.parseLong(getInput("Process Id"));
                        String varName = getInput("UserDataItem Name:");
                        String varValue = getInput("UserDataItem Value:");
                        client.modifyUserDataItem(procId, varName, varValue);
                        break;
                }
                case 8: {
                        long workItemId = Long.parseLong(getInput("WorkItem Id"));
                        client.getWorkItemChoices(workItemId);
                        break;
                }
                case 9: {
                        long workItemId = Long.parseLong(getInput("WorkItem Id"));
                        String choice = getInput("Choice");
                        client.submitWorkItem(workItemId, choice);
                        break;
                }
                case 10: {
                        long planId = Long.parseLong(getInput("Plan Id"));
                        client.getPlanState(planId);
                        break;
                }
                case 11: {
                        long procId = Long.parseLong(getInput("Process Id"));
                        client.getProcessState(procId);
                        break;
                }
                case 12: {
                        long workItemId = Long.parseLong(getInput("WorkItem Id"));
                    client.getWorkItemState(workItemId);
                        break;
                }
                case 13: {
                        long procId = Long.parseLong(getInput("Process Id"));
                        client.getAttachmentList(procId);
                        break;
                }
                case 14: {
                        long procId = Long.parseLong(getInput("Process Id"));
                        String attName = getInput("Attachment Name");
                        client.getAttachment(procId, attName);
                        break;
                }

                case 15: prn("bye..bye..");
                        break;
                default: prn("Invalid Option.");
                        break;
            };
            }catch(NumberFormatException e){
                prn("Invalid Id.");
            }
            // The break inside case 15 only leaves the switch; this check is what ends the while
            // loop.
            if(option == 15)break;
        }
    }
    int getOptions(){
        prn("*** IFWSClient Options ***");
        prn("1. getMyPlans");
        prn("2. getMyProcesses");
        prn("3. getMyWorkItems");
        prn("4. startProcess");
        prn("5. getUserData");
        prn("6. addUserDataItem");
        prn("7. modifyUserDataItem");
        prn("8. getWorkItemChoices");
        prn("9. submitWorkItem");
        prn("10. getPlanState");
        prn("11. getProcessState");
        prn("12. getWorkItemState");
        prn("13. getAttachmentList");
        prn("14. getAttachment");
        prn("15. Exit.");
        // The option numbers printed here must stay in step with the case labels in main.
        // End of input counts as 15 (Exit), and text that is no number as an invalid option.
        String option = getInput("Option[1-15]:");
        if(option == null) return 15;
        try{
            // parseInt does not trim, so " 3" fails and becomes 0, and 0 reaches default in main
            // as "Invalid Option."; "16" parses but also falls to default.
            return Integer.parseInt(option);
        }catch(NumberFormatException e){
            return 0;
        }
    }

    /**
     * Returns the line without its terminator, null at end of stream, or the initial empty string
     * when readLine throws an IOException.
     */
    static String getInput(String msg){
        String value = "";
        try{
            prn("Enter value for " + msg);
            value = br.readLine();
        }catch(Exception e){
            prn("getInput", e);
        }
        return value;
    }

    //Utility Methods
    static void prn(String txt){
        System.out.println(txt);
    }
    /**
     * Prints the label to standard output, then the stack trace to standard error.
     */
    static void prn(String txt, Exception e){
        prn(txt);
        e.printStackTrace();
    }
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, which is unchecked, so it
     * can be called inside the ternary expressions above without a try block.
     */
    static Class loadClass(String name){
            try{
                return Class.forName(name);
            }catch(ClassNotFoundException cnf){
                throw new NoClassDefFoundError(cnf.getMessage());
            }
    }
    /**
     * Static caches filled lazily by the registration ternaries and shared by all instances; the
     * two bean factory fields serve both the ObjList and UdaStruct mappings.
     */
    static Class objListClass;
 static Class beanSerializerFactoryClass;
 static Class beanDeserializerFactoryClass;
 static Class udaStructClass                ;
 static Class dataHandlerClass;
 static Class jafDataHandlerSerializerFactoryClass;
 static Class jafDataHandlerDeserializerFactoryClass;


}
