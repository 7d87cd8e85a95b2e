package com.belnonex.iflow.server.impl.globalnotification;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.SystemEnvironment;
import com.belnonex.iflow.diradapter.dataobjects.AttributeData;
import com.belnonex.iflow.diradapter.intf.DirSession;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reads notification profiles through the directory session and caches each usable one in
 * userProfiles under its profile name.
 */
public class UserProfileMgr implements Serializable {

	public transient ServerEnvServices svcs;
	private DebugLog dLog = null;
	public Hashtable userProfiles;
	public transient DirSession dirSession;

	//Retrieves the profile data of the given user from the directory
	public UserProfileData getUserProfileData(String profileName) {

		if (DebugLog.TRACE_INF)
			dLog.prn("getUserProfileData(" + profileName + ")");

		UserProfileData upd = null;
		int i;
		StringTokenizer st;
		AttributeData[] attribList = null;

		//Make the call to the directory adapter to get the profile data
		try {
			// Any exception is caught and yields null, including a NullPointerException from a
			// null result on the next line.
			attribList = dirSession.getUserProfile(profileName);

			//If there are no attribues for this user
			if (attribList.length == 0)
				return null;
		} catch (Exception e) {
			dLog.prn(1, "getUserProfileData: " + profileName + " " + e);
			return null;
		}

		upd = new UserProfileData();

		String attribs = "";

		// Look for the notification type attribute of the user
		for (i = 0; i < attribList.length; i++) {
			attribs += attribList[i].Name + " ";
			// The type field name is matched ignoring case. The address attributes below must be
			// named exactly "email" or "sms".
			if (attribList[i].Name.equalsIgnoreCase(SystemEnvironment.vTWFServerNotificationUserProfileField)) {
				if (attribList[i].ValueList.equals("")) {
					upd.notificationType = "";
				} else
					upd.notificationType = attribList[i].ValueList;
				break;
			}
		}

		// The loop ending without a break means the notification type attribute was missing.
		if (i >= attribList.length) {
			dLog.prn(1, "getUserProfileData: Incorrect UserProfile record for " + profileName + " -- required attribute '"
					+ SystemEnvironment.vTWFServerNotificationUserProfileField + "' not in profile list = '" + attribs + "'");
			return null;
		}

		// The literal text "null" is treated like an absent value.
		if (upd.notificationType == null || upd.notificationType.length() == 0 || upd.notificationType.equals("null"))
			return null;//Don't send any e-mail if the attribute is absent

		st = new StringTokenizer(upd.notificationType, ",");
		String emailType = null;
		String smsType = null;

		// Any token other than "sms", once surrounding spaces are trimmed, enables e-mail. So
		// "email,sms" and "email, sms" both set both flags.
		while (st.hasMoreTokens()) {
			if (st.nextToken().trim().equals("sms")) {
				upd.smsNotification = true;
				smsType = "sms";
			} else {
				upd.emailnotification = true;
				emailType = "email";
			}
		}

		attribs = "";

		//Look up the e-mail and SMS addresses for this user
		for (i = 0; i < attribList.length; i++) {
			attribs += attribList[i].Name + " ";

			// A type left null never matches a name, so addresses for channels not requested are
			// ignored. If an attribute repeats, the last value wins.
			if (attribList[i].Name.equals(emailType)) {
				upd.address = attribList[i].ValueList;
			} else if (attribList[i].Name.equals(smsType)) {
				upd.smsAddress = attribList[i].ValueList;
			}

		}

		// The profile is dropped when no address was found, or when both addresses are present but
		// empty. One empty address with the other missing still passes.
		if(upd.smsAddress == null && upd.address == null)
			return null;
		//dont send email if there is no email address for the user
		else if(upd.address != null && upd.smsAddress != null)
			if(upd.address.length() == 0 && upd.smsAddress.length() == 0)
				return null;

		//Place the information in the hash table
		userProfiles.put(profileName, upd);

		return upd;
	}

	public UserProfileMgr(ServerEnvServices svcs) {
		dLog = new DebugLog("userProfileMgr");

		if (DebugLog.TRACE_INF)
			dLog.prn("UserProfileMgr()");

		this.svcs = svcs;
		userProfiles = new Hashtable();
		dirSession = svcs.dirSession;
	}

}
