package com.belnonex.iflow.rules;

import com.blazesoft.server.base.NdServerException;
import com.blazesoft.server.base.NdServiceException;
import com.blazesoft.server.base.NdServiceSessionException;
import com.blazesoft.server.config.NdServerConfig;
import com.blazesoft.server.deploy.NdStatelessServer;
import com.blazesoft.server.local.NdLocalServerException;

/**
 * <CODE>IflowBlazeRulesServer</CODE> is the iFlow wrapper for Blaze Rules
 * Engine.
*/
public class IflowBlazeRulesServer extends NdStatelessServer {

   /** Time Stamp of this ruleflow */
   private long lastModifiedTime = 0;

   /**
    * Constructs a <code>IflowBlazeRulesServer</code> instance.
    * @param serverConfig a <code>NdServerConfig</code> instance.
    * @exception NdLocalServerException
    */
   public IflowBlazeRulesServer(NdServerConfig serverConfig) throws NdLocalServerException {
      super(serverConfig);
   }

   /**
    * return the time stamp of file in file system
    * @return long timestamp
    */
   public long getTimeStamp(){
	   // Stays 0 until setTimeStamp is called. BlazeRulesEngineImpl compares it with the file's
	   // lastModified to decide whether to reuse this server.
	   return lastModifiedTime;
   }

   /**
    * Sets the time stamp of the file when it is read in to cache.
    * This time stamp is used to decide about expire or not.
    * @param timeStamp of the file
    */
   public void setTimeStamp(long timeStamp){
	   // Must be set before the server is put in the cache, or the next lookup treats it as stale.
	   lastModifiedTime = timeStamp;
   }

   /**
    * Invokes (executes) the rule service with the rules engine as argument.
    * @param service represents the name of service
    * @param ruleClassName represents the name of method to exec
    * @param session represents the session name to be used for
    * 				uniqueness if the session is shared outside server
    * 				or null
    * @param rulesEngine the object passed to the rule service
    * @exception NdServerException all errors are reported as throwing this instance
    * @exception NdServiceException if unable to invoke the required service
    * @exception NdServiceSessionException this is also for rule execution error
    */
   public void invokeMethod(String service, String ruleClassName,String session,
			                RulesEngineIntf rulesEngine)
           throws NdServerException, NdServiceException, NdServiceSessionException {
		//store the object that defines calling convention into array

	   // The rules engine is the single element of the argument array handed to the service. The
	   // session may be null.
	   invokeService(service, ruleClassName, session, new Object[] {rulesEngine});

   }
}
