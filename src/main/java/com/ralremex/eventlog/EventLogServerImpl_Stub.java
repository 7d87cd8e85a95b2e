/*
 * A client-side RMI proxy for EventLogServer built on RemoteStub. Each interface method packs its
 * arguments into an Object array, boxing primitives, and passes them to the RemoteRef together
 * with a reflected Method and a per-method long; getLatestEventId then unboxes its Integer result.
 * The Method objects are resolved once in the static initializer. Runtime exceptions,
 * RemoteException and the declared application exceptions pass through unchanged, and any other
 * checked exception is wrapped in UnexpectedException.
 */
package com.ralremex.eventlog;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class EventLogServerImpl_Stub
    extends RemoteStub
    implements EventLogServer, Remote
{
    /**
     * Held fixed so that serialized instances of this stub stay compatible between the sending and
     * receiving JVMs.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Set once during class initialization and reused for every call to name the remote method
     * being invoked.
     */
    private static Method $method_getLatestEventId_0;
    private static Method $method_writeLogMessage_1;
    private static Method $method_writeProcessXPDL_2;
    
    /**
     * Class objects cached lazily by class$; each stays null until first needed in the static
     * block.
     */
    static Class class$java$lang$String;
    static Class class$com$ralremex$eventlog$EventLogServer;
    
    static {
	try {
	    // getMethod matches both the name and the exact parameter types (String; String, int;
	    // String, boolean, int), so any mismatch with the interface fails class initialization
	    // with NoSuchMethodError.
	    $method_getLatestEventId_0 = ((class$com$ralremex$eventlog$EventLogServer == null ? (class$com$ralremex$eventlog$EventLogServer = class$("com.ralremex.eventlog.EventLogServer")) : class$com$ralremex$eventlog$EventLogServer).getMethod("getLatestEventId", new Class[] { (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String) }));
	    $method_writeLogMessage_1 = ((class$com$ralremex$eventlog$EventLogServer == null ? (class$com$ralremex$eventlog$EventLogServer = class$("com.ralremex.eventlog.EventLogServer")) : class$com$ralremex$eventlog$EventLogServer).getMethod("writeLogMessage", new Class[] { (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String), Integer.TYPE }));
	    $method_writeProcessXPDL_2 = ((class$com$ralremex$eventlog$EventLogServer == null ? (class$com$ralremex$eventlog$EventLogServer = class$("com.ralremex.eventlog.EventLogServer")) : class$com$ralremex$eventlog$EventLogServer).getMethod("writeProcessXPDL", new Class[] { (class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String), Boolean.TYPE, Integer.TYPE }));
	} catch (NoSuchMethodException e) {
	    throw new NoSuchMethodError("stub class initialization failed");
	}
    }
    
    // constructors
    public EventLogServerImpl_Stub(RemoteRef ref) {
	// RemoteStub keeps this reference as ref, and every method below invokes through it.
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of getLatestEventId(String)
    public int getLatestEventId(String $param_String_1)
	throws RemoteException, EventLogConnectionException
    {
	try {
	    // The long is passed as RemoteRef.invoke's method-hash argument, the value the remote side
	    // uses to select the method.
	    Object $result = ref.invoke(this, $method_getLatestEventId_0,
					new Object[] { $param_String_1 },
					3776617150244324540L);
	    // The int result crosses the wire boxed as an Integer and is unboxed here.
	    return ((Integer) $result).intValue();
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (EventLogConnectionException e) {
	    throw e;
	} catch (Exception e) {
	    // Checked exceptions not declared by the interface cannot be rethrown directly, so they
	    // are wrapped.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of writeLogMessage(String, int)
    public void writeLogMessage(String $param_String_1, int $param_int_2)
	throws RemoteException, EventLogException, EventLogConnectionException
    {
	try {
	    // The int parameter is boxed, because invoke takes an Object array.
	    ref.invoke(this, $method_writeLogMessage_1,
		       new Object[] { $param_String_1, new Integer($param_int_2) },
		       6882392701899646601L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (EventLogConnectionException e) {
	    // The two application exceptions are separate subclasses of Exception, so their relative
	    // order is irrelevant; both only have to come before the generic catch.
	    throw e;
	} catch (EventLogException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // implementation of writeProcessXPDL(String, boolean, int)
    public void writeProcessXPDL(String $param_String_1,
				 boolean $param_boolean_2,
				 int $param_int_3)
	throws RemoteException, EventLogException, EventLogConnectionException
    {
	try {
	    // The boolean and int arguments are boxed in parameter order to match the reflected
	    // signature.
	    ref.invoke(this, $method_writeProcessXPDL_2,
		       new Object[] { $param_String_1,
				      new Boolean($param_boolean_2),
				      new Integer($param_int_3) },
		       7155382907732562618L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (EventLogConnectionException e) {
	    throw e;
	} catch (EventLogException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    // private routine for loading classes by name
    static Class class$(String name) {
	try {
	    // A missing class becomes NoClassDefFoundError, an Error that escapes the static block's
	    // NoSuchMethodException catch.
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
