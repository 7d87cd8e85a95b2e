package com.belnonex.iflow.rules;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import ilog.rules.engine.IlrContext;
import ilog.rules.engine.IlrRuleset;

import java.io.File;
import java.util.StringTokenizer;

/**
 * RulesEngineImpl is the ILOG JRules implementation of the Rules Engine.
 * RulesEngineImpl implements the RulesEngineIntf
 */
public class RulesEngineImpl extends RulesEngineBase{
	


    /**
     * Creates the new RulesEngineImpl
     */
    public  RulesEngineImpl(){}

/**
 * Build the working memory and fire the existing rule deck
 * in it, to generate the expected result.
 * In this method the working memory is built from the given rule deck
 * file, this object is inserted into the working memory and the
 * given rule packets are fired.
 * @param pRuleFileName complete path of the rule deck file
 * @param pRuleFlowName comma separated names of the rule packets to be fired, if this is null or empty,
 * 			all the rules are executed
 * @param pEContext enactment context used by the rules
 * @exception Exception all errors are reported as throwing this instance
 */
	public void fireIFlowRules(String pRuleFileName, String   pRuleFlowName, IflowEnactmentContextIntf pEContext ) throws Exception {
        // Logged before any validation, so a null context is also traced.
        if (dLog.TRACE_INF) dLog.prn("FireIflowRules("+pRuleFileName+","+pRuleFlowName + "," + pEContext);

        IlrContext localWM = null;
        StringTokenizer st= null;

        try{
        
            //check that ifow enactment object is not null
            if( pEContext == null ){
                ServerOperationFailed exp = new ServerOperationFailed(19702);
                //Log the error message and throw exception
                dLog.prn(exp);
                throw exp;
            }
            
            //check that ruleset name is not null
            if(pRuleFileName.length() == 0){
    		    // A null pRuleFileName throws NullPointerException here. There is no catch, so it
    		    // reaches the caller unwrapped.
    		    ServerOperationFailed exp = new ServerOperationFailed(20002);
    		    //Log the error message and throw exception
    		    dLog.prn(exp);
    		    throw exp;
            }

    		//check that the rule file exists the file system
    		File rulesfile = new File(pRuleFileName);
    		if(!rulesfile.isFile()){
    		    ServerOperationFailed exp = new ServerOperationFailed(18134);
    		    exp.setParam(0, pRuleFileName);
    		    //Log the error message and throw exception
    		    dLog.prn(exp);
    		    throw exp;
    		}

    		//Get the rule file time stamp to validate before putting into cache
    		String timestamp = Long.toString(rulesfile.lastModified());
    		rulesfile = null;

    		// The cache key is the path as given. The cached ruleset's name holds the file's
    		// lastModified as decimal text, e.g. 1000 becomes "1000".
    		Object obj = SystemEnvironment.rulesetMap.get(pRuleFileName);
    		// A hit requires the stored name to equal the current time stamp. Each call still
    		// builds a fresh working memory over the shared ruleset.
    		if(obj != null && ((IlrRuleset)obj).getName().equals(timestamp)){
    			//if ruleset availabale in cache then use rule set from cache
    			localWM = new IlrContext((IlrRuleset)obj);
    		}else{
    			//if ruleset is not in cache Then need to read from file system
    			if( obj != null ){
    				// The stale entry is dropped before reparsing, so a failed parse leaves
    				// nothing cached for this path.
    				SystemEnvironment.rulesetMap.remove(pRuleFileName);
    			} 	 	 	
    				 
    	 		//Create a fresh working memory
    			localWM = new IlrContext();
    			
                //retrieve rule deck file
    			if(!localWM.getRuleset().parseFileName( pRuleFileName )){
    				// Parse failure gives 20001 and the cache is not updated.
    				ServerOperationFailed exp = new ServerOperationFailed(20001);
    				exp.setParam(0, pRuleFileName);
    				//Log the error message and throw exception
    				dLog.prn(exp);
    				throw exp;
    			}

    			// Renaming the ruleset to the time stamp is what later cache lookups compare
    			// against.
    			obj = localWM.getRuleset();
    			((IlrRuleset)obj).setName(timestamp);
    			SystemEnvironment.rulesetMap.put(pRuleFileName, obj);

    		}

            // insert myself into the working memory
            iFlowEContext = pEContext;	
            // Inserted so rules can match this object and call its accessors. iFlowEContext must
            // be set first.
            localWM.insert( this );

            //fire the given rule packets or all the rules
            if( pRuleFlowName!=null && pRuleFlowName.length()>0  ){
                // Packets fire in listed order and tokens are not trimmed, so "a, b" fires " b".
                // The first failure stops the rest and is reported as 18133 with the packet name.
                st = new StringTokenizer(pRuleFlowName,",");
                String rulePacket = "";
                while (st.hasMoreTokens()){
                    try{
                        rulePacket =st.nextToken();
                        localWM.firePacket( rulePacket);    					 
                    }catch( Exception e ){
                        dLog.prn( 0,"Failed to fire Rule : " + e.getMessage());
                        ServerOperationFailed excep = new ServerOperationFailed(18133, e.getMessage());
                        excep.setParam(0, rulePacket);
                        throw excep;
                    }
                }
            }else{
                try{
                    // With no packet list every rule fires. A failure is reported as 18133 with
                    // "All Rules" as parameter.
                    localWM.fireAllRules();
                }catch( Exception e ){
                    dLog.prn(0,"Failed to fire Rule : " + e.getMessage());
                    ServerOperationFailed excep = new ServerOperationFailed(18133, e.getMessage());
                    excep.setParam(0, "All Rules" );
                    throw excep;
                }
            }
        }finally {
             // Runs even on failure, releasing the working memory. The cached ruleset is kept.
             if (localWM != null) {
                 localWM.end();
                 localWM = null;
             }
         }
    }//end of fireIFlowRules
}
