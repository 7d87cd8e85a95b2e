/*
 * Stand-in for the Blaze Advisor stateless rule server (the commercial engine can't be had here),
 * with only the members rules.IflowBlazeRulesServer and BlazeRulesEngineImpl call. Each service
 * of the configuration (NdServerConfig) is a JavaScript (Rhino) file, evaluated once when the
 * server starts; invokeService calls the function named by the entry point with the arguments
 * handed in. The session is not used: every call stands alone.
 */
package com.blazesoft.server.deploy;

import com.blazesoft.server.base.NdServerException;
import com.blazesoft.server.base.NdServiceException;
import com.blazesoft.server.base.NdServiceSessionException;
import com.blazesoft.server.config.NdServerConfig;
import com.blazesoft.server.local.NdLocalServerException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class NdStatelessServer {

	private Map<String, Scriptable> services = new HashMap<String, Scriptable>();

	public NdStatelessServer(NdServerConfig config) throws NdLocalServerException {
		Context cx = Context.enter();
		try {
			for (Map.Entry<String, File> service : config.getServiceScripts().entrySet()) {
				Scriptable scope = cx.initStandardObjects();
				try (Reader in = new FileReader(service.getValue())) {
					cx.evaluateReader(scope, in, service.getValue().getPath(), 1, null);
				}
				services.put(service.getKey(), scope);
			}
		} catch (Exception e) {
			throw new NdLocalServerException("Cannot load rule service: " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	public Object invokeService(String service, String entryPoint, String session, Object[] args)
			throws NdServerException, NdServiceException, NdServiceSessionException {
		if (services == null)
			throw new NdServerException("The rule server is shut down", null);
		Scriptable scope = services.get(service);
		if (scope == null)
			throw new NdServiceException("No rule service " + service, null);
		Object fn = scope.get(entryPoint, scope);
		if (!(fn instanceof Function))
			throw new NdServiceException("No entry point " + entryPoint + " in rule service " + service, null);
		Context cx = Context.enter();
		try {
			Object[] jsArgs = new Object[args == null ? 0 : args.length];
			for (int i = 0; i < jsArgs.length; i++)
				jsArgs[i] = Context.javaToJS(args[i], scope);
			return Context.jsToJava(((Function) fn).call(cx, scope, scope, jsArgs), Object.class);
		} catch (RuntimeException e) {
			throw new NdServiceSessionException("Rule service " + service + "." + entryPoint + " failed: " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	public void shutdown() {
		services = null;
	}
}
