package com.belnonex.iflow.server.impl.memorymgmt;

/**
 *  Holds a scheduling interval and a task code.
 *
 **/

public class SchedulerObject {

	int interval= 0;
	int task= 0;
	
	public SchedulerObject() {
		interval= 0;
		task= 0;
	}
	
	/**
	 * Both values are stored as given, without any range check.
	 */
	public SchedulerObject(int interval, int task) {
		this.interval= interval;
		this.task= task;
	}
}
