/*
 * Stand-in for the three web hosts the app names (comics.example, www.comicapp.example,
 * apk.example); stubs/, not part of the app. It serves the files kept under a data folder,
 * data/<host>/<path>, and is reached through the JVM's http.proxyHost/http.proxyPort, which
 * start() points at it, so no URL in the app changes.
 */
package com.torsaza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {
	/** The data folder kept beside this file. */
	public static final File DEFAULT_ROOT = new File("stubs/server/data");
	private final File root;
	private HttpServer server;

	public StubServer(File root) {
		this.root = root;
	}

	/** Starts on a free port of this machine and points the JVM's HTTP proxy at it. */
	public StubServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = exchange.getRequestURI().getHost();
		}
		host = host.replaceFirst(":\\d+$", "");
		File file = new File(new File(root, host), exchange.getRequestURI().getPath());
		boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
		byte[] body = found ? Files.readAllBytes(file.toPath()) : ("no " + host + exchange.getRequestURI().getPath()).getBytes("UTF-8");
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
