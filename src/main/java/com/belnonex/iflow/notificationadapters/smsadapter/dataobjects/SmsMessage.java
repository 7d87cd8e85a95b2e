/*
 * Holds one outgoing message: a sender, three recipient lists, a subject and a body, which a
 * caller passes to the SMS adapter to be queued and sent. The fields are public and are set either
 * directly or through the six-argument constructor. toString, equals and hashCode all use the same
 * six fields. mimeType takes part in none of them, so two messages that differ only in mimeType
 * are equal.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.dataobjects;

import java.io.Serializable;
import java.util.Arrays;

public final class SmsMessage extends Object implements Serializable{

	public String from;
	public String[] tolist;
	public String[] cclist;
	public String[] bcclist;
	public String message;
	public String subject;
	public String mimeType;
	public SmsMessage()
	{
	}
	
	public SmsMessage(String from, 
							String[] tolist, 
							String[] cclist, 
							String[] bcclist, 
							String message, 
							String subject) 
	{
		this.from = from;
		// The arrays are stored as given, so changes the caller makes to them later show through
		// in this message.
		this.tolist = tolist;
		this.cclist = cclist;
		this.bcclist = bcclist;
		this.message = message;
		this.subject = subject;
	}
	
	public String toString()
	{
		StringBuffer ret = new StringBuffer("com.belnonex.iflow.server.impl.globalnotification.EmailMessage {");
		// A non-null string is wrapped in double quotes and null prints as the word null, so an
		// empty string shows as "" and stays distinct from a missing value.
		ret.append("java.lang.String from=").append(from !=null? new StringBuffer().append('\"').append(from).append('\"').toString():null).append(",\n");
		ret.append("java.lang.String[] tolist=");
		ret.append("{");
		// Elements are joined with commas inside braces, so tolist {"a", null} prints as
		// {"a",null} and a null array prints as {null}.
		if(tolist!=null)
		for(int i=0;i<tolist.length;i++) {
			ret.append(tolist[i]!=null? new StringBuffer().append('"').append(tolist[i]).append('"').toString() : null);
			if(i < tolist.length-1) 
				ret.append(",");
		}
		else
			ret.append(tolist);
		ret.append("}");
		ret.append(",\n");

		ret.append("java.lang.String[] cclist=");
		ret.append("{");
		if(cclist!=null)
		for(int i=0;i<cclist.length;i++) {
			ret.append(cclist[i]!=null? new StringBuffer().append('"').append(cclist[i]).append('"').toString() : null);
			if(i < cclist.length-1) 
				ret.append(",");
		}
		else
			ret.append(cclist);
		ret.append("}");
		ret.append(",\n");

		ret.append("java.lang.String[] bcclist=");
		ret.append("{");
		if(bcclist!=null)
		for(int i=0;i<bcclist.length;i++) {
			ret.append(bcclist[i]!=null? new StringBuffer().append('"').append(bcclist[i]).append('"').toString() : null);
			if(i < bcclist.length-1) 
				ret.append(",");
		}
		else
			ret.append(bcclist);
		ret.append("}");
		ret.append(",\n");
		
		ret.append("java.lang.String message=").append(message!=null? new StringBuffer().append('"').append(message).append('"').toString() : null).append(",\n");
		ret.append("java.lang.String subject=").append(subject!=null? new StringBuffer().append('"').append(subject).append('"').toString() : null);
		ret.append("\n");
		ret.append("}");
		return ret.toString();
	}
	
	public int hashCode() {
		int h = from != null ? from.hashCode() : 0;
		// Fields are folded in the same order that equals checks them. Arrays.hashCode gives 0 for
		// a null array and depends on element order, which agrees with Arrays.equals.
		h = 31 * h + Arrays.hashCode(tolist);
		h = 31 * h + Arrays.hashCode(cclist);
		h = 31 * h + Arrays.hashCode(bcclist);
		h = 31 * h + (message != null ? message.hashCode() : 0);
		h = 31 * h + (subject != null ? subject.hashCode() : 0);
		return h;
	}
	
	public boolean equals(Object o) {
		if(this==o)return true;
		if(o==null)return false;
		if(o instanceof SmsMessage) {
			SmsMessage obj=(SmsMessage)o;
			boolean res=true;
			// Two nulls match, but one null does not. Each later check runs only while res is
			// still true.
			res=(from==obj.from)||((from!=null)&&(obj.from!=null)&&((from.equals(obj.from))));
			if(res) {
				// Arrays.equals treats two null arrays as equal and compares elements in order, so
				// the same recipients in another order are unequal.
				res = Arrays.equals(tolist, obj.tolist);
			}
			if(res) {
				res = Arrays.equals(cclist, obj.cclist);
			}
			if(res) {
				res = Arrays.equals(bcclist, obj.bcclist);
			}
			if(res) {
				res = (message==obj.message)||((message!=null)&&(obj.message!=null)&&((message.equals(obj.message))));
				if(res) {
					res=(subject==obj.subject)||((subject!=null)&&(obj.subject!=null)&&((subject.equals(obj.subject))));
				}
			}
			return res;
		} else {
			return false;
		}
	}
}
