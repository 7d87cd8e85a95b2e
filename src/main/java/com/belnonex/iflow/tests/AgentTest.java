/*
 * Test action agent whose returned choice depends on the process attributes "counter" and "choice"
 * of the enactment context. invokeService reads both attributes. It may run a reflective probe of
 * the context or store the config file name. Otherwise it counts "counter" down by one per call,
 * returning null until it reaches zero and then the chosen arrow. All messages, including each
 * exception with its trace, are appended to AgentLog.log by print.
 */
package com.belnonex.iflow.tests;

import com.belnonex.iflow.server.intf.ActionAgentIntf;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class AgentTest implements ActionAgentIntf {
	
	public AgentTest(){
		// The hash code tells separate agent instances apart in the log.
		print("********* AgentTest("+hashCode()+")**********\n",null);
	}
	
	public String invokeService(IflowEnactmentContextIntf iec, String configFile) throws Exception {
		try{
			// -1 marks a missing or unparsable counter. Read and parse errors are swallowed, so
			// that case ends in the negative-counter exception unless a special choice returns
			// first.
			int valueOfCounter = -1;
			String choiceArrowInstance = null;
			try{
				String udaValue = iec.getProcessAttribute("counter");
				if(udaValue != null){
					valueOfCounter = Integer.parseInt(udaValue);
				}
			}catch(Exception e){}
			
			try{
				choiceArrowInstance = iec.getProcessAttribute("choice");
			}catch(Exception e){}
			
			// Without a "choice" attribute the first offered choice is used. If getChoices returns
			// null it stays null, and an empty array throws ArrayIndexOutOfBoundsException, which
			// is caught below, logged and rethrown.
			if(choiceArrowInstance == null){
				String choices[] = iec.getChoices();
				if(choices != null){	
					choiceArrowInstance =  choices[0]; 
				}
			}else{
				// Test_Interface runs the reflective probe and returns the first choice at once,
				// ignoring the counter.
				if(choiceArrowInstance.equals("Test_Interface")){
					testIflowEnactIntf(iec);
					String choices[] = iec.getChoices();
					if(choices != null){	
						choiceArrowInstance =  choices[0]; 
					}
					return choiceArrowInstance;
				}else if(choiceArrowInstance.equals("Test_configFile")){
					// Stores the configFile argument as the choice, so the next call reads that
					// value instead of Test_configFile.
					iec.setProcessAttribute("choice", "String", configFile);
					String choices[] = iec.getChoices();
					if(choices != null){	
						choiceArrowInstance =  choices[0]; 
					}
					return choiceArrowInstance;
				}
			}
			
			// Example: counter 2 is stored as 1 and null is returned; the next call stores 0 and
			// returns null; the call after that finds 0 and returns the choice.
			if(valueOfCounter > 0){
				valueOfCounter--;
				iec.setProcessAttribute("counter","INTEGER", String.valueOf(valueOfCounter));
				return null;
			}else if(valueOfCounter < 0){
				// A negative counter, including the -1 default, is logged and rethrown by the
				// outer handler.
				throw new Exception("Counter Set to (-ve)");
			}else{
				return choiceArrowInstance;
			}
		}catch(Exception e){
			print("Exception in InvokeService"+e.getMessage(),e);
			throw e;
		}
	}

	// Invokes every method named in the "agent" bundle, with the comma separated
	// values as String arguments, and logs the results.
	private void testIflowEnactIntf(IflowEnactmentContextIntf iec){
		try{
			StringBuffer out = new StringBuffer();
			ResourceBundle sysSettings = ResourceBundle.getBundle("agent");
			Enumeration allKeys = sysSettings.getKeys();
			Class cl = iec.getClass();
			String key=null,value=null;
			while(allKeys.hasMoreElements()){
				key = (String)allKeys.nextElement();
				value = sysSettings.getString(key);
				// An empty value leaves both arrays null, so a no-argument method is looked up and
				// invoked. Example: key setProcessAttribute with value counter,INTEGER,3 calls
				// setProcessAttribute(String,String,String) with those three strings. Only public
				// methods of the context's runtime class are found.
				Object object[] = null;
				Class paramTypes[] = null;
				if(value != null){
					StringTokenizer stk = new StringTokenizer(value,",");
					int numOfToken = stk.countTokens();
					if(numOfToken > 0){
						object = new Object[numOfToken];
						paramTypes = new Class[numOfToken];
						for(int i = 0;i<numOfToken;i++){
							object[i] = stk.nextToken();
							paramTypes[i] = String.class;
						}
					}
				}
				Method meth = null;
				String result = null;
				try{
					meth = cl.getMethod(key,paramTypes);
					Object tmpResult = meth.invoke(iec,object);
					// Array elements are joined with two leading spaces each, e.g. {"a","b"} gives
					// "  a  b". A null or void result leaves result null, and the log line reads
					// Result:null.
					if(tmpResult instanceof String[]){
						String[] val = ((String[])tmpResult);
						for(int j = 0;j<val.length;j++){
							result = (result == null ? "" : result)+"  "+val[j];
						}
					}else if(tmpResult != null){
						result =  tmpResult.toString();
					}
				}catch(InvocationTargetException ite){
					// The wrapped exception's message is reported, not the wrapper's. Lookup and
					// access errors fall to the generic handler below.
					result = "Failed To InVoke Method("+key+")"+"Exception: "+ite.getTargetException().getMessage();
					print(result,ite);
				}catch(Exception e){
					result = "Failed To InVoke Method("+key+")"+"Exception: "+e.getMessage();
					print(result,e);
				}
				out.append("MethodName:");
				out.append(key);
				out.append("\n");
				out.append("Result:");
				out.append(result);
				out.append("\n\n");
			}
		print(out.toString(),null);
		}catch(Exception e){
			print("Exception in testIflowEnactIntf()"+e.getMessage(),e);
		}
	}
	
	private void print(String text, Exception e) {
		// The file is opened in append mode relative to the working directory and closed again on
		// every call. If writing fails, only the text goes to standard output, without the stack
		// trace.
		String outFile = null;
		try {
			outFile = "AgentLog.log";
			FileOutputStream fout = new FileOutputStream(outFile, true);
			PrintWriter outStream = new PrintWriter(fout, true);
			if (text != null)
				outStream.print(text);
			if (e != null)
				e.printStackTrace(outStream);
			outStream.close();
			fout.close();
		} catch (Exception writeEx) {
			System.out.println("Failed to write in File: " + outFile + "\n Result: " + text);
		}
	}
}
