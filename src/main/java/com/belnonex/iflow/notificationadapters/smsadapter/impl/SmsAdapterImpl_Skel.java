/*
 * Receives calls to the three remote adapter operations on the server side. dispatch works out
 * which method was called, reads its arguments from the call, runs the method on the
 * SmsAdapterImpl and writes the reply. Arguments pass through a deserialization filter that admits
 * only the classes these methods take. The operation list, its order and all hashes must match
 * those in the stub.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.impl;

import com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage;

public final class SmsAdapterImpl_Skel
    implements java.rmi.server.Skeleton
{
    /**
     * The array index is the operation number that the older calling form sends, and it must stay
     * in step with the cases in dispatch and with the stub's list.
     */
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("boolean isReady()"),
	new java.rmi.server.Operation("void sendSMS(com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage)"),
	new java.rmi.server.Operation("void setDebugLevel(int, java.lang.String, java.lang.String)")
    };
    
    private static final long interfaceHash = 9019154060665119909L;
    
    /**
     * Only SmsMessage, String and String[] are allowed, so any other class in the stream,
     * including one nested inside an SmsMessage, is rejected and reading fails. A check with no
     * class, such as a depth or reference check, is left undecided.
     */
    private static final java.io.ObjectInputFilter paramFilter = new java.io.ObjectInputFilter() {
	public java.io.ObjectInputFilter.Status checkInput(java.io.ObjectInputFilter.FilterInfo info) {
	    Class<?> c = info.serialClass();
	    if (c == null)
		return java.io.ObjectInputFilter.Status.UNDECIDED;
	    if (c == SmsMessage.class || c == String.class || c == String[].class)
		return java.io.ObjectInputFilter.Status.ALLOWED;
	    return java.io.ObjectInputFilter.Status.REJECTED;
	}
    };
    
    private static java.io.ObjectInput filtered(java.io.ObjectInput in) {
	if (in instanceof java.io.ObjectInputStream)
	    ((java.io.ObjectInputStream) in).setObjectInputFilter(paramFilter);
	return in;
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws Exception
    {
	// A negative opnum means the caller named the method by its own hash, which is mapped to a
	// case index here. Otherwise the caller sent an index plus the interface hash, and that hash
	// must equal interfaceHash.
	if (opnum < 0) {
	    if (hash == 5601281247722995301L) {
		opnum = 0;
	    } else if (hash == -7835569240952644499L) {
		opnum = 1;
	    } else if (hash == 4274785788504605855L) {
		opnum = 2;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}
	
	com.belnonex.iflow.notificationadapters.smsadapter.impl.SmsAdapterImpl server = (com.belnonex.iflow.notificationadapters.smsadapter.impl.SmsAdapterImpl) obj;
	switch (opnum) {
	case 0: // isReady()
	{
	    // isReady takes no arguments, so the input stream is released before the call.
	    call.releaseInputStream();
	    boolean $result = server.isReady();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean($result);
	    } catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 1: // sendSMS(SmsMessage)
	{
	    SmsMessage $param_SmsMessage_1;
	    try {
		java.io.ObjectInput in = filtered(call.getInputStream());
		$param_SmsMessage_1 = (SmsMessage) in.readObject();
	    } catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
				// The stream is released in finally, so it is freed even when reading the
				// arguments fails.
				call.releaseInputStream();
	    }
	    server.sendSMS($param_SmsMessage_1);
	    try {
		// Opening the result stream with true marks a normal return. Nothing more is written for a
		// void method, but the caller still learns that the call succeeded.
		java.io.ObjectOutput out = call.getResultStream(true);
	    } catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	case 2: // setDebugLevel(int, String, String)
	{
	    int $param_int_1;
	    String $param_String_2;
	    String $param_String_3;
	    try {
		java.io.ObjectInput in = filtered(call.getInputStream());
		$param_int_1 = in.readInt();
		$param_String_2 = (String) in.readObject();
		$param_String_3 = (String) in.readObject();
	    } catch (java.io.IOException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
				throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } finally {
				call.releaseInputStream();
	    }
	    server.setDebugLevel($param_int_1, $param_String_2, $param_String_3);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
	    } catch (java.io.IOException e) {
				throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
    
    public java.rmi.server.Operation[] getOperations() {
	// A copy is returned so that callers cannot change the shared static array.
	return (java.rmi.server.Operation[]) operations.clone();
    }

}
