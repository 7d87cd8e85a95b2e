/*
 * Forwards each adapter method to the remote object on the client side, through the RemoteRef held
 * by the RemoteStub base. The static initializer checks whether RemoteRef offers the invoke form
 * that takes a Method and a per-method hash. If it does, every call uses that form. If not, calls
 * build a RemoteCall from an operation index and the interface hash and marshal the arguments by
 * hand. The method hashes and the operation order must match those the skeleton's dispatch
 * expects.
 */
package com.belnonex.iflow.notificationadapters.smsadapter.impl;

public final class SmsAdapterImpl_Stub
    extends java.rmi.server.RemoteStub
    implements com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter
{
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("boolean isReady()"),
	new java.rmi.server.Operation("void sendSMS(com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage)"),
	new java.rmi.server.Operation("void setDebugLevel(int, java.lang.String, java.lang.String)")
    };
    
    /**
     * Every call in the older form sends this value, and the skeleton rejects the call if its own
     * interfaceHash differs.
     */
    private static final long interfaceHash = 9019154060665119909L;
    
    private static final long serialVersionUID = 2;
    
    /**
     * Set once by the static initializer; each method reads it to choose between the two calling
     * forms.
     */
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_isReady_0;
    private static java.lang.reflect.Method $method_sendSMS_1;
    private static java.lang.reflect.Method $method_setDebugLevel_2;
    
    /**
     * These fields cache class lookups. Each lookup in the initializer fills a field only while it
     * is still null and reuses the cached value afterwards.
     */
    static Class<?> remoteRefClass;
    static Class<?> remoteClass;
    static Class<?> methodClass;
    static Class<?> objectArrayClass;
    static Class<?> smsAdapterClass;
    static Class<?> smsMessageClass;
    static Class<?> stringClass;

    static {
	try {
	    java.lang.Class<?> $remoteClass_1;
	    java.lang.Class<?> $methodClass_4;
	    java.lang.Class<?> $objectArrayClass_5;
	    
	    java.lang.Class<?> $remoteRefClass_3;
	    if(remoteRefClass == null) 
	    	$remoteRefClass_3 = remoteRefClass = classForName("java.rmi.server.RemoteRef");
	    else
	    	$remoteRefClass_3 = remoteRefClass;
	    if(remoteClass == null) 
	    	$remoteClass_1 = remoteClass = classForName("java.rmi.Remote");
	    else
	    	$remoteClass_1 = remoteClass;
	    if(methodClass == null) 
	    	$methodClass_4 = methodClass = classForName("java.lang.reflect.Method");
	    else
	    	$methodClass_4 = methodClass;
	    if(objectArrayClass == null) 
	    	$objectArrayClass_5 = objectArrayClass = classForName("[Ljava.lang.Object;");
	    else
	    	$objectArrayClass_5 = objectArrayClass;
	    // Looks up RemoteRef.invoke(Remote, Method, Object[], long). If it is absent, getMethod
	    // throws NoSuchMethodException before useNewInvoke is set and the catch sets it to false.
	    // The Method fields then stay null, and only the new form reads them.
	    Class<?>[] $classArray_6 = new Class<?>[] {$remoteClass_1, $methodClass_4, $objectArrayClass_5, long.class };
	    $remoteRefClass_3.getMethod("invoke", $classArray_6);
	    useNewInvoke = true;
	    java.lang.Class<?> $smsAdapterClass_10;
	    if(smsAdapterClass == null) 
	    	$smsAdapterClass_10 = smsAdapterClass = classForName("com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter");
	    else
	    	$smsAdapterClass_10 = smsAdapterClass;
	    $method_isReady_0 = $smsAdapterClass_10.getMethod("isReady");
	    java.lang.Class<?> $smsAdapterClass_11;
	    if(smsAdapterClass == null) 
	    	$smsAdapterClass_11 = smsAdapterClass = classForName("com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter");
	    else
	    	$smsAdapterClass_11 = smsAdapterClass;
	    java.lang.Class<?> $smsMessageClass_7;
	    if(smsMessageClass == null) 
	    	$smsMessageClass_7 = smsMessageClass = classForName("com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage");
	    else
	    	$smsMessageClass_7 = smsMessageClass;
	    $method_sendSMS_1 = $smsAdapterClass_11.getMethod("sendSMS", new java.lang.Class<?>[] { $smsMessageClass_7 });
	    java.lang.Class<?> $smsAdapterClass_12;
	    if(smsAdapterClass == null) 
	    	$smsAdapterClass_12 = smsAdapterClass = classForName("com.belnonex.iflow.notificationadapters.smsadapter.intf.SmsAdapter");
	    else
	    	$smsAdapterClass_12 = smsAdapterClass;
	    java.lang.Class<?> $stringClass_8;
	    if(stringClass == null) 
	    	$stringClass_8 = stringClass = classForName("java.lang.String");
	    else
	    	$stringClass_8 = stringClass;
	    java.lang.Class<?> $stringClass_9;
	    if(stringClass == null) 
	    	$stringClass_9 = stringClass = classForName("java.lang.String");
	    else
	    	$stringClass_9 = stringClass;
	    $method_setDebugLevel_2 = $smsAdapterClass_12.getMethod("setDebugLevel", new java.lang.Class<?>[] { int.class, $stringClass_8, $stringClass_9 });
	} catch (java.lang.NoSuchMethodException e) {
	    useNewInvoke = false;
	}
    }

    static java.lang.Class<?> classForName(java.lang.String className) {
    	try {
    		return java.lang.Class.forName(className);
    	} catch (java.lang.ClassNotFoundException e) {
    		// A missing class becomes an Error, so it aborts initialization of the stub instead of
    		// being caught by the NoSuchMethodException handler.
    		throw new java.lang.NoClassDefFoundError(e.getMessage());
    	}
    }

    public SmsAdapterImpl_Stub() {
    }
    /** Creates a stub from the given remote reference. */
    public SmsAdapterImpl_Stub(java.rmi.server.RemoteRef ref) {
	super(ref);
    }
    
    public boolean isReady() throws com.belnonex.iflow.common.exceptions.SmsOperationFailed, java.rmi.RemoteException {
	try {
	    if (useNewInvoke) {
	    	// The new form returns the result boxed as a Boolean, and the hash passed must equal
	    	// the one the skeleton maps to isReady.
	    	return (boolean) ((java.lang.Boolean) ref.invoke(this, $method_isReady_0, null, 5601281247722995301L)).booleanValue();
    	} else {
    		// The older form: operation 0 plus the interface hash selects isReady on the server,
    		// and the boolean is read from the call. done runs in finally, so the call is released
    		// even if reading fails.
    		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
    		ref.invoke(call);
    		boolean $result;
    		try {
    			java.io.ObjectInput in = call.getInputStream();
    			$result = in.readBoolean();
    		} catch (java.io.IOException e) {
    			throw new java.rmi.UnmarshalException("error unmarshalling return", e);
    		} finally {
    			ref.done(call);
    		}
    		return $result;
    	}
    } catch (java.lang.RuntimeException e) {
		throw e;
    } catch (java.rmi.RemoteException e) {
		throw e;
	} catch (com.belnonex.iflow.common.exceptions.SmsOperationFailed e) {
		throw e;
    } catch (java.lang.Exception e) {
		throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void sendSMS(com.belnonex.iflow.notificationadapters.smsadapter.dataobjects.SmsMessage $param_SmsMessage_1) throws com.belnonex.iflow.common.exceptions.SmsOperationFailed, java.rmi.RemoteException 
    {
		try {
	    	if (useNewInvoke) {
	    		// The message is the only element of the argument array, and the server's filter
	    		// admits it only if it contains nothing but strings and string arrays.
	    		ref.invoke(this, $method_sendSMS_1, new java.lang.Object[] { $param_SmsMessage_1 }, -7835569240952644499L);
	    	} else {
	    		java.rmi.server.RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
	    		try {
	    			java.io.ObjectOutput out = call.getOutputStream();
	    			out.writeObject($param_SmsMessage_1);
	    		} catch (java.io.IOException e) {
	    			throw new java.rmi.MarshalException("error marshalling arguments", e);
	    		}
	    		// There is no return value to read, so done follows invoke directly.
	    		ref.invoke(call); 
	    		ref.done(call);
	    	}
		} catch (java.lang.RuntimeException e) {
		    throw e;
		} catch (java.rmi.RemoteException e) {
		    throw e;
		} catch (com.belnonex.iflow.common.exceptions.SmsOperationFailed e) {
	    	throw e;
		} catch (java.lang.Exception e) {
		    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
    public void setDebugLevel(int $param_int_1, java.lang.String $param_String_2, java.lang.String $param_String_3)  throws java.rmi.RemoteException    {
	try {
	    if (useNewInvoke) {
	    	// The int is boxed as an Integer for the argument array. The older form below writes
	    	// it as a raw int followed by the two strings, the order in which the skeleton reads
	    	// them.
	    	ref.invoke(this, $method_setDebugLevel_2, new java.lang.Object[] { new java.lang.Integer($param_int_1), $param_String_2, $param_String_3 }, 4274785788504605855L);
	    } else {
	    	java.rmi.server.RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
	    	try {
	    		java.io.ObjectOutput out = call.getOutputStream();
	    		out.writeInt($param_int_1);
	    		out.writeObject($param_String_2);
	    		out.writeObject($param_String_3);
	    	} catch (java.io.IOException e) {
	    		throw new java.rmi.MarshalException("error marshalling arguments", e);
	    	}
	    	ref.invoke(call);
	    	ref.done(call);
	    }
	} catch (java.lang.RuntimeException e) {
	    throw e;
	} catch (java.rmi.RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new java.rmi.UnexpectedException("undeclared checked exception", e);
	}
    }
}
