package com.belnonex.iflow.server.impl.actionagent.ftpservice;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;

import java.io.IOException;

/**
 * The FTP client of the FTP agent service: edtFTPj's FTPClient (it connects on construction),
 * taking this package's transfer type and connect mode.
 */
public class FTPService extends FTPClient {

	public FTPService(String remoteHost) throws IOException, FTPException {
		super(remoteHost);
	}

	public FTPService(String remoteHost, int controlPort) throws IOException, FTPException {
		super(remoteHost, controlPort);
	}

	public void setType(FTPTransferType type) throws IOException, FTPException {
		setType(type == FTPTransferType.ASCII ? com.enterprisedt.net.ftp.FTPTransferType.ASCII
				: com.enterprisedt.net.ftp.FTPTransferType.BINARY);
	}

	public void setConnectMode(FTPConnectMode mode) {
		setConnectMode(mode == FTPConnectMode.PASV ? com.enterprisedt.net.ftp.FTPConnectMode.PASV
				: com.enterprisedt.net.ftp.FTPConnectMode.ACTIVE);
	}
}
