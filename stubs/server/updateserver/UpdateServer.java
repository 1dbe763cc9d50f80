/*
 * Stand-in for the update and activation server, which can't be had: it serves the files under a
 * folder by path (IGApps/<product>/<vendor>/update.htm and the package beside it; 404 when
 * missing) and records and prints each activation request. The app's URLs stay as written: point
 * the app at it with the JVM's proxy setting, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Start it with: java stubs/server/updateserver/UpdateServer.java <port> <folder>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class UpdateServer {
	private final HttpServer server;
	private final File folder;
	private final List<String> activations = new ArrayList<String>();

	public UpdateServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("update server: serving " + folder + " on 127.0.0.1:" + port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * The activation requests so far, each as "vendor=…&product=…&channel=…".
	 */
	public synchronized List<String> activations() {
		return new ArrayList<String>(activations);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (path.startsWith("/activation")) {
			String query = exchange.getRequestURI().getQuery();
			synchronized (this) {
				activations.add(query);
			}
			System.out.println("update server: activation " + query);
			body = "OK".getBytes("UTF-8");
		} else {
			File file = new File(folder, path);
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "Not found".getBytes("UTF-8");
			}
			System.out.println("update server: " + path + " " + status);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new UpdateServer(Integer.parseInt(args[0]), new File(args[1]));
	}
}
