package com.belnonex.iflow.server.impl.actionagent.ftpservice;

/**
 * Enumeration of the FTP transfer types.
 */
public class FTPTransferType {
	/**
	 * ASCII transfer type.
	 */
	public static FTPTransferType ASCII = new FTPTransferType();
	/**
	 * Binary transfer type.
	 */
	public static FTPTransferType BINARY = new FTPTransferType();

	/**
	 * Private, so ASCII and BINARY are the only instances; compare them by identity.
	 */
	private FTPTransferType() {
	}
}
