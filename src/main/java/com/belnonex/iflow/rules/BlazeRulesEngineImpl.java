package com.belnonex.iflow.rules;

import com.blazesoft.server.local.NdLocalServer;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.File;

/**
 * Blaze rules implementation. Loaded servers are cached in SystemEnvironment.rulesetMap under the
 * trimmed config path.
 */
public class BlazeRulesEngineImpl extends RulesEngineBase{

	/**
	 * Checks run in order: context present, path not empty, file exists. Only then is a cached
	 * server reused or a new one created.
	 */
	public void fireIFlowRules(String serverConfig, String serviceName, String serviceMethod,
			IflowEnactmentContextIntf pEContext) throws Exception {
		 IflowBlazeRulesServer localServer = null;
		 String sessionId =null;

		    try {
		        if (DebugLog.TRACE_INF) dLog.prn(-1," variables : serverConfig : "+serverConfig+"  serviceName :"
		        		+serviceName+" entryPointId : "+ serviceMethod + " clientId :"
		        		+sessionId );
		    	//check that ifow enactment object is not null
		        if( pEContext == null ){
		        	ServerOperationFailed exp = new ServerOperationFailed(19702);
		            //Log the error message and throw exception
		            dLog.prn(exp);
		            throw exp;
		        }

		        //check that ruleset name is not null
		    	if(serverConfig.length() == 0){
		    		    // A null serverConfig fails here with NullPointerException, which the
		    		    // catch below reports as 18133.
		    		    ServerOperationFailed exp = new ServerOperationFailed(20002);
		    		    //Log the error message and throw exception
		    		    dLog.prn(exp);
		    		    throw exp;
		    	 }

		    	//check that the config file exists the file system
		    	File configfile = new File(serverConfig);
		    	if(!configfile.isFile()){
		    		    ServerOperationFailed exp = new ServerOperationFailed(18135);
		    		    exp.setParam(0, serverConfig);
		    		    //Log the error message and throw exception
		    		    dLog.prn(exp);
		    		    throw exp;
		    	}

		    	//Get the config file time stamp to validate before putting into cache
		    	long timestamp = configfile.lastModified();
		    	configfile = null;

		    	//Keep the enactment context for the rule callbacks
		    	iFlowEContext = pEContext;

		    	//Validate whether the ruleset is in cache or not
		    	Object obj = SystemEnvironment.rulesetMap.get(serverConfig.trim());
		    	// A cached server is reused only while its stored time stamp equals the file's
		    	// current lastModified. Any change to the file reloads it.
		    	if (obj != null && ((IflowBlazeRulesServer)obj).getTimeStamp()==timestamp ) {
		    		//Get the ruleset from cache
		    		localServer= ((IflowBlazeRulesServer)obj);
		    	}
		    	else {
		    		//if expired ruleset Then we need to remove the old version from cache and shut it down
		    		if (obj != null) {
		    			 // The stale server is shut down before a new one is created from the
		    			 // file.
		    			 localServer = (IflowBlazeRulesServer)SystemEnvironment.rulesetMap.remove(serverConfig.trim());
		    			localServer.shutdown() ;
		    			localServer= null;
		    		}
		    		//Create the server from the config file
		    		localServer = (IflowBlazeRulesServer)(NdLocalServer.createServer( serverConfig.trim() ));
		    		//saving the ruleset into cache, its already created above
		    		localServer.setTimeStamp(timestamp);
		    		SystemEnvironment.rulesetMap.put(serverConfig.trim(), localServer);
		    	}

		    	// Passing this lets rule callbacks reach iFlowEContext, which was set above. The
		    	// session argument is null here.
		    	localServer.invokeMethod(serviceName.trim(), serviceMethod.trim(),sessionId , this);
		    } catch( Exception e ){
		        dLog.prn( 0,"Failed to fire Rule : " + e.getMessage());
		        // Every failure, including the validation codes above, is rewrapped as 18133 with
		        // serviceMethod as parameter.
		        ServerOperationFailed excep = new ServerOperationFailed(18133, e.getMessage());
		        excep.setParam(0, serviceMethod);
		        throw excep;
		    }



		
	}

}
