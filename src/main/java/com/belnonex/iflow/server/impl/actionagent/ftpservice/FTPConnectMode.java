package com.belnonex.iflow.server.impl.actionagent.ftpservice;

/**
 * Enumeration including all FTP connection modes.
 */
public class FTPConnectMode {
	/**
	 * Active connection to data port.
	 */
	public static FTPConnectMode ACTIVE = new FTPConnectMode();
	/**
	 * Passive connection to data port.
	 */
	public static FTPConnectMode PASV = new FTPConnectMode();

	/**
	 * Private, so ACTIVE and PASV are the only instances; compare them by identity.
	 */
	private FTPConnectMode() {
	}
}
