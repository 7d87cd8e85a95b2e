/*
 * Serializable span on a day, with start and end stored in seconds and converted to milliseconds
 * on request.
 */
package com.belnonex.iflow.server.impl.timerfactoryimpl;

import java.io.Serializable;

class TimeBlock implements Serializable {
	int startTime = -1;
	int endTime = -1;
	int dayValue = -1;
	
	public TimeBlock (int startTime, int endTime, int dayValue) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.dayValue = dayValue;
	}
	
	public int getStartTime () {
		return startTime;
	}
	
	public long getStartTimeMillis() {
		// Widening to long before multiplying keeps values above 2,147,483 seconds from
		// overflowing int.
		return (long)startTime * 1000L;
	}
	
	public int getEndTime () {
		return endTime;
	}
	
	public long getEndTimeMillis () {
		return (long)endTime * 1000L;
	}
	
	public int getDayValue () {
		return dayValue;
	}
	
	
}
