/*
 * Turns a server timer definition and an attribute name/value list into a scheduled TimedEvent.
 * resolveTimerTime parses the definition's XML into a ServerTimer and reads the attribute named by
 * its time field. It then picks a type code and computes a fire time and a delta from now; the two
 * business types pass this work to BusinessCalendar. The result is tagged as a server timer for
 * the timer engine's queue.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.ServerTimer;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ServerTimerDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.TimerTimeSpecEnum;
import com.belnonex.iflow.server.dataobjects.TimerTypeEnum;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.impl.metamodel.TWFEvent;

import java.io.Serializable;
import java.util.Date;

public class ServerTimerType extends TimerType implements Serializable {

	/**
	 * Transient, so serialization does not carry it over; the constructor also passes it to the
	 * base class.
	 */
	public transient ServerEnvServices svcs;
	public ServerTimerDefinitionStruct timerDefStruct;

	public ServerTimerType(ServerEnvServices svcs) {
		super(svcs);
		this.svcs = svcs;
		dLog = new DebugLog("Server"+"TimerType");
	}

	/**
	 * Overloads the base method, whose first parameter is a Timer. When no attribute matches the
	 * time field, or the type code is outside 0 to 4, realTimeInMillis stays 0 and timerTypeId is
	 * left unset. If several attributes match, each loop keeps the last one.
	 */
	public TimedEvent resolveTimerTime(ServerTimerDefinitionStruct timerDef, NameValueStruct[] avl) throws ServerOperationFailed {
		long time = 0;
		TimedEvent te = new TimedEvent();
		String timerUDA = "";
		int timerType = -1;
		
		try {
			ServerTimer st = ServerTimer.convertSTFromXML(timerDef.timerData);

			
			// If timeSpec is null the instanceof test fails, timerType stays -1 and the switch
			// matches no case.
			if (st.timeSpec instanceof TimerTimeSpec) {
				TimerTimeSpec tts = st.timeSpec;
				timerUDA = tts.timeField;
				timerType = st.timeSpec.timerType;	    
			}
			switch (timerType) {
    			// The value is a duration in milliseconds: with "60000" and now = 1,000,000, the
    			// fire time is 1,060,000 and the delta is 60000.
    			case 0: // relative timer
    					for (int i=0; i<avl.length; i++) {
    						if (avl[i].name.equals(timerUDA)) {
    							long relTime = Long.parseLong(avl[i].ve.value);
       						Date d = new Date();
   						    long now = d.getTime();
       						time = relTime + now;
       					    te.timerTypeId = TimerTimeSpecEnum.RelativeTimer.value();
    						te.deltaTimeInMillis = relTime;
       					}
       				}  
               
    					break;
    			// The value is an epoch time in milliseconds, so the delta is negative when that
    			// time has already passed.
    			case 1: // absolute timer
    					for (int i=0; i<avl.length; i++) {
    						if (avl[i].name.equals(timerUDA)) {
    							long absTime = Long.parseLong(avl[i].ve.value);
    							time = absTime; 
    							te.timerTypeId = TimerTimeSpecEnum.AbsoluteTimer.value();
    							Date d = new Date();
    							long now = d.getTime();
    							te.deltaTimeInMillis = absTime - now;
    			    			}
    					}
                    
    					break;
    			// Computed like the relative case: the attribute value is the period, added to
    			// now.
    			case 2: // periodic timer
    					for (int i=0; i<avl.length; i++) {
    						if (avl[i].name.equals(timerUDA)) {
    							long perTime = Long.parseLong(avl[i].ve.value);
    							Date d = new Date();
    							long now = d.getTime();
    							time = perTime + now;
    						    te.timerTypeId = TimerTimeSpecEnum.PeriodicTimer.value();
    							te.deltaTimeInMillis = perTime;
     						}
    					}
        				
    					break;
    			case 3: // business periodic timer
		
    					// getCalendarName looks up the calendar attribute and gives "" when it is
    					// absent; the expression and calendar name go to BusinessCalendar along
    					// with the configured calendar directory.
    					String calUDA = "__businessCalendar";
    					for (int i=0; i<avl.length; i++) {
    						if (avl[i].name.equals(timerUDA)) {
                
    							String expression = avl[i].ve.value;
				    
    							String calName = getCalendarName(avl, calUDA);
				
    							long now = (new Date()).getTime();

   							time = BusinessCalendar.computeTimerTime(now, expression, calName, SystemEnvironment.calendarDir);

    			    			te.timerTypeId =TimerTimeSpecEnum.BusinessPeriodicTimer.value();
   			    			te.deltaTimeInMillis = time - now;
    						}
    					}
    					break;
    			case 4: // business relative timer
    					for (int i=0; i<avl.length; i++) {
    						if (avl[i].name.equals(timerUDA)) {
			
    							String calUDA1 = "__businessCalendar";
    							String expression = avl[i].ve.value;
    							String calName = getCalendarName(avl, calUDA1);

				
    							long now = (new Date()).getTime();
    							time = BusinessCalendar.computeTimerTime(now, expression, calName, SystemEnvironment.calendarDir);        
    			    			te.timerTypeId = TimerTimeSpecEnum.BusinessRelativeTimer.value();
    			    			te.deltaTimeInMillis = time - now;
    						}
    					}
				    				    				
    					break;
		}
		}catch (Exception e) {
		    ServerOperationFailed sof = new ServerOperationFailed(10436, e);		   
		    dLog.prn(0, "resolveTimerTime: "+sof.getMessage());
		    throw sof;
		}

		te.realTimeInMillis = time;
		te.eventCode = TimerTypeEnum.ServerTimer.value();
		return te;
	}

	/**
	 * Always returns null.
	 */
	public TimedEvent resolveTimerTask(ServerTimerDefinitionStruct timerDef, NameValueStruct[] avl, TWFEvent event ) throws ServerOperationFailed{

		return null;
	}

	
	
}
