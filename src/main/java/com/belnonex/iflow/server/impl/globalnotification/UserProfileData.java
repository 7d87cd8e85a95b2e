/*
 * Holds one user's notification settings, that is, which channels are wanted and the e-mail and
 * SMS addresses to use.
 */
package com.belnonex.iflow.server.impl.globalnotification;

public class UserProfileData {

	public String notificationType;

	public String address;

	public String smsAddress;

	public boolean smsNotification = false;

	public boolean emailnotification = false;

	public boolean requiresSmsNotification(){
		return smsNotification;
	}

	public boolean requiresEmailNotfication(){
		return emailnotification;
	}
}
