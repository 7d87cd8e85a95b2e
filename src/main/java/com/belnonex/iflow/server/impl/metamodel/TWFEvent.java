/*
 * Holds one enactment event as public fields and mirrors them into a HistoryStruct for storage.
 * Building from a HistoryStruct copies its fields but allocates a new, empty dbObj, so the source
 * struct is never written to. updateDBObj copies the fields across, and getDBObj does so before
 * returning the same dbObj instance each time, so later field changes reach it only after another
 * sync. isEdit is carried in neither direction.
 */
package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;

import java.io.Serializable;

public class TWFEvent implements Serializable {

  public boolean isEdit = false;

  public long    historyId;
  public String  eventType;
  public int     eventCode;
  public byte[]   eventData;
  public long    timeStamp;
  public String  responsible;
  public int     isHandled;

  public DbObjectTypeEnum  producerType;
  public long    producerId;
  public DbObjectTypeEnum  consumerType;
  public long    consumerId;
  public long  processInstanceId;

  public HistoryStruct dbObj;

  public TWFEvent(){
	dbObj = new HistoryStruct();
  }

  /**
   * This constructor creates a TWFEvent from a HistoryStruct DB object.
   * @param   dbObject the HistoryStruct DB object.
   */
  public TWFEvent( HistoryStruct dbObject ){
	dbObj = new HistoryStruct();
	historyId         = dbObject.historyId;
	eventType         = dbObject.eventType;
	eventCode         = dbObject.eventCode;
	eventData         = dbObject.eventData;
	timeStamp         = dbObject.timestamp;
	responsible       = dbObject.responsible;
	isHandled         = dbObject.isHandled;

	producerType      = dbObject.producerType;
	producerId        = dbObject.producerId;
	consumerType      = dbObject.consumerType;
	consumerId        = dbObject.consumerId;
	processInstanceId = dbObject.processInstanceId;
  }

  public void updateDBObj(){
	dbObj.historyId         = historyId;
	// Event types longer than 30 characters are shortened before storage, while the eventType
	// field itself keeps its full value.
	if ( eventType.length() <= 30 )
		dbObj.eventType = eventType;
	else
		dbObj.eventType = eventType.substring(0, 29);
	dbObj.eventCode         = eventCode;
	dbObj.eventData         = eventData;
	dbObj.timestamp         = timeStamp;
	dbObj.responsible       = responsible;
	dbObj.isHandled         = isHandled;

	dbObj.producerType      = producerType;
	dbObj.producerId        = producerId;
	dbObj.consumerType      = consumerType;
	dbObj.consumerId        = consumerId;
	dbObj.processInstanceId = processInstanceId;
  }


  /**
   * This method returns a HistoryStruct DB object from this TWFEvent.
   * @return  the updated HistoryStruct.
   */
  public HistoryStruct getDBObj(){
	updateDBObj();
	return dbObj;
  }
}
