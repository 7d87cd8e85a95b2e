package com.ralremex.eventlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the class files under a class directory over HTTP, so that RMI peers can load the
 * Event Log server's classes from its codebase (http://host:port/).
 */
public class ClassFileServer implements HttpHandler {

	private File classDir;

	/**
	 * Starts serving the files under classpath on the port.
	 */
	public ClassFileServer(int port, String classpath) throws IOException {
		classDir = new File(classpath).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException {
		File file = new File(classDir, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(classDir.getPath() + File.separator)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/java");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
