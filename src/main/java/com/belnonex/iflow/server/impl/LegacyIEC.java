/*
 * Adapts a ServerEnactmentContext to the IflowEnactmentContextIntf interface by forwarding each
 * call to the wrapped context held in sec. List-valued data crosses this boundary as
 * comma-separated strings: splitString turns an incoming list into an array before a setter is
 * forwarded, and joinString turns an array returned by a getter back into one string. Most getters
 * that declare no checked exceptions catch everything and return null. The other methods wrap any
 * exception in ServerOperationFailed with code 0.
 */
package com.belnonex.iflow.server.impl;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;
import com.belnonex.iflow.server.intf.ServerEnactmentContext;

import java.rmi.RemoteException;
import java.util.Vector;

/**
 * An IflowEnactmentContextIntf to ServerEnactmentContext bridge.
 * <p/>
 * Calls made through IflowEnactmentContextIntf are redirected to the wrapped
 * ServerEnactmentContext.
 *
 */
public class LegacyIEC
	implements IflowEnactmentContextIntf
{
	/**
	 * Set by the constructor and read by every forwarding method, so if it is null most calls
	 * fail, either returning null or throwing ServerOperationFailed depending on the method.
	 */
	ServerEnactmentContext sec;

	/**
	 * Stores the context without checking it; no call is made on it until a forwarding method
	 * runs.
	 */
	public LegacyIEC(ServerEnactmentContext nsec)
	{
		sec = nsec;
	}

	public String getCurrentProcessId()
	{
		try {
			// The numeric id is returned as its decimal string, since this interface passes ids as
			// strings; any exception yields null instead of propagating.
			return Long.toString( sec.getCurrentProcessId() );
		} catch (Exception e) {
			return null;
		}
	}

	public String getCurrentActivityId()
	{
		try {
			return Long.toString( sec.getCurrentActivityId() );
		} catch (Exception e) {
			return null;
		}
	}

	public String getCurrentActivityName()
	{
		try {
			return sec.getActivityName();
		} catch (Exception e) {
			return null;
		}
	}

	public int getCurrentActionType()
	{
		// No action type is read from the wrapped context; the constant -1 is returned in every
		// case, even when sec is null.
		return -1;
	}

	public String getProcessDefinitionName()
	{
		try {
			return sec.getProcessDefinitionName();
		} catch (Exception e) {
			return null;
		}
	}

	public String getProcessDefinitionIdentifier()
	{
		try {
			return sec.getProcessDefinitionId();
		} catch (Exception e) {
			return null;
		}
	}

	public String getOwners() throws RemoteException, ServerOperationFailed
	{
		try {
			// getOwners and getProcessOwners both forward to getProcessOwners and return the same
			// joined string, so owners {"ann","bob"} come back as "ann,bob".
			return joinString( sec.getProcessOwners() );
		} catch( Exception e ) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setOwners(String users) throws RemoteException, ServerOperationFailed
	{
		try {
			// The list is split before forwarding; a null or empty string becomes an empty array,
			// not an array holding one empty entry.
			sec.setOwners( splitString(users) );
			// true is returned only after the forwarded call completes; on failure an exception is
			// thrown instead, so these setters never return false.
			return true;
		} catch( Exception e ) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getInitiator() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessInitiator();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getMembers(String roleName) throws RemoteException, ServerOperationFailed
	{
		try {
			return joinString( sec.getGroupMembers(roleName) );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setActivityAssignees(String assignees) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.setActivityAssignees( splitString(assignees) );
			return true;
		} catch( Exception e ) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getActivityAssignees(String activityId) throws RemoteException, ServerOperationFailed
	{
		try {
			// The activityId argument is not passed on; the assignees come from whatever activity
			// the wrapped context is currently on.
			return joinString( sec.getActivityAssignees() );
		} catch( Exception e ) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setProcessAttribute(String name, String type, String value) throws RemoteException, ServerOperationFailed
	{
		try {
			// The type argument is not forwarded; only name and value reach the context.
			sec.setProcessAttribute(name, value);
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed( 0, e );
		}
	}

	public String getProcessAttribute(String name) throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessAttribute( name );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public int getProcessPriority() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessPriority();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setProcessPriority(int priority) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.setProcessPriority( priority );
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessTitle() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessTitle();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setProcessTitle(String title) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.setProcessTitle( title );
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean deleteAttachment(String attachmentName) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.deleteAttachment( attachmentName );
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessOwners() throws RemoteException, ServerOperationFailed
	{
		try {
			return joinString( sec.getProcessOwners() );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessInitiator() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessInitiator();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessDescription() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessDescription();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessName() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessName();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setProcessName(String name) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.setProcessName( name );
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
 	}

	public boolean setProcessDescription(String description) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.setProcessDescription( description );
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean addAttachment(String attachmentName, String attachmentPath) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.addAttachment( attachmentName, attachmentPath );
			return true;
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getGroupMembers(String groupName) throws RemoteException, ServerOperationFailed
	{
		try {
			return joinString( sec.getGroupMembers(groupName) );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessId()
	{
		try {
			return Long.toString(sec.getCurrentProcessId() );
		} catch (Exception e) {
			return null;
		}
	}

	public String getActivityActor(String activityId) throws RemoteException, ServerOperationFailed
	{
		// The activityId argument is not used; the actor comes from the wrapped context's current
		// state.
		try {
			return sec.getActor();
		} catch( Exception e ) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean setProcessOwners(String users) throws RemoteException, ServerOperationFailed
	{
		try {
			sec.setProcessOwners( splitString(users) );
			return true;
		} catch( Exception e ) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String[] getChoices() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getChoices();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String[] getAllAttachmentNames() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getAllAttachmentNames();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getAttachment(String attachmentName) throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getAttachment( attachmentName );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public int getProcessAttributeType( String udaName ) throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessAttributeType( udaName );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public String getProcessDefinitionId() throws RemoteException, ServerOperationFailed
	{
		try {
			return sec.getProcessDefinitionId();
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public AVLElement[] getAllProcessAttributes() throws RemoteException, ServerOperationFailed
	{
		try {
			// The wrapped context must be a ServerEnactmentContextImpl; any other implementation
			// raises a ClassCastException, which the catch reports as ServerOperationFailed.
			return ((ServerEnactmentContextImpl)sec).getAllProcessAttributes(  );
		} catch (Exception e) {
			throw new ServerOperationFailed(0, e );
		}
	}

	public boolean sendEmail(String to, String from, String cc, String bcc, String subject, String body, String mimeType) throws RemoteException, ServerOperationFailed{
		try {
			sec.sendEmail( to, from, cc, bcc, subject, body, mimeType );
			return true;
		}catch( Exception e ) {
			throw new ServerOperationFailed( 0, e );
		}
	}

	public boolean sendEmail( String to, String from, String cc, String bcc, String subject,String body ) throws RemoteException, ServerOperationFailed{
		try {
			// The six-argument form forwards to the seven-argument call with null as the mimeType.
			sec.sendEmail( to, from, cc, bcc, subject, body, null );
			return true;
		}catch( Exception e ) {
			throw new ServerOperationFailed( 0, e );
		}
	}
	/**
	 * Not supported; always throws.
	 */
	public String getServerOption (String parmName) throws RemoteException, ServerOperationFailed {
		throw new ServerOperationFailed( 0,  "getServerOption not supported" );
	}

	/**
	 * Splits a single string containing user names (separated by commas) into an array of String objects
	 * @param commaList String, names of users (separated by commas).
	 * @return String [], containing user names
	 */
	public static String[] splitString(String commaList) {
		// Null and empty input both give an empty array, so callers never receive null.
		if ((commaList == null) || (commaList.length() == 0)) return new String[0];

		Vector parts = new Vector();
		int startPos = 0;
		int pos = commaList.indexOf(',');
		// Pieces are taken between commas without trimming. For "a,b,c", pos 1 adds "a" and
		// startPos becomes 2, pos 3 adds "b" and startPos becomes 4, and pos -1 ends the loop.
		// Consecutive commas keep an empty piece, so "a,,b" gives {"a","","b"}, and a leading
		// comma gives {"","a"} for ",a". "a, b" gives {"a"," b"}.
		while (pos >= 0 && startPos < commaList.length()) {
			parts.add(commaList.substring(startPos, pos));
			startPos = pos + 1;
			pos = commaList.indexOf(',', startPos);
		}
		// The text after the last comma is added only if it is non-empty. With a trailing comma,
		// as in "a,", startPos equals the length, so the result is {"a"} with no empty last entry.
		if (startPos < commaList.length()) {
			parts.add(commaList.substring(startPos));
		}
		// The Vector holds untyped elements, so each one is cast while being copied into the
		// String array the callers expect.
		int num = parts.size();
		String[] result = new String[num];
		for (int i=0;i<num;i++) {
			result[i] = (String)parts.elementAt(i);
		}
		return result;
	}

	/**
	 * Joins an array of strings into a single comma separated string
	 * @param toJoin - The array of strings to join
	 * @return The joined string
	 */
	public static String joinString(String[] toJoin)
	{
		// A comma goes only between elements, so {"a","b"} gives "a,b", a one-element array gives
		// that element alone, and an empty array gives "". A null array throws
		// NullPointerException when toJoin.length is read, and null elements are appended as the
		// text "null".
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < toJoin.length; i++)
		{
			res.append( toJoin[i] );
			if (i < toJoin.length - 1)
				res.append( "," );
		}
		return res.toString();
	}
}
