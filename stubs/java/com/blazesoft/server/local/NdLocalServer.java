/*
 * Stand-in for the Blaze Advisor in-process rule server factory (the commercial engine can't be
 * had here): createServer reads the server file (format in NdServerConfig) and makes the server
 * class it names with that configuration.
 */
package com.blazesoft.server.local;

import com.blazesoft.server.config.NdServerConfig;

import java.lang.reflect.InvocationTargetException;

public class NdLocalServer {

	public static Object createServer(String configFile) throws NdLocalServerException {
		try {
			NdServerConfig config = new NdServerConfig(configFile);
			Class<?> serverClass = Class.forName(config.getServerClassName());
			return serverClass.getConstructor(NdServerConfig.class).newInstance(config);
		} catch (InvocationTargetException e) {
			throw new NdLocalServerException("Cannot start rule server " + configFile, e.getTargetException());
		} catch (Exception e) {
			throw new NdLocalServerException("Cannot start rule server " + configFile, e);
		}
	}
}
