package com.belnonex.iflow.filelistener;

import com.belnonex.iflow.model.workflow.TriggerResult;

/**
 * Interface for file handlers.
 *
 */
public interface FileHandlerIntf
{	
	/**
	 * This method must be implemented to carry out the processing
	 * of a file - i.e. parsing it, converting strings, constructing
	 * objects and models, finally executing or queing a job to be 
	 * executed.
	 * 
	 * @param fileName, the name of the file to process
	 */
	public TriggerResult processFile(String fileName);
}
