/*
 * Stand-in for the update and activation server, which can't be had: over HTTPS it serves the files
 * under a folder by path (IGApps/<product>/<vendor>/update.htm and the package beside it; 404 when
 * missing), and it records and prints each activation request. The app's URLs stay as written:
 * point the app at it with the JVM's proxy settings, -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port> for activation and -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<tls
 * port> for updates. The TLS port takes the proxy's CONNECT and passes the connection on to the
 * HTTPS server, whose key and certificate (for updates.example) are in a PKCS12 keystore with the
 * password "updates"; the build makes one as target/update-server.p12, and the tests trust it.
 *
 * Start it with: java stubs/server/updateserver/UpdateServer.java <port> <tls port> <folder> <keystore>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
	private final HttpServer server;
	private final HttpsServer secure;
	private final ServerSocket tunnel;
	private final File folder;
	private final List<String> activations = new ArrayList<String>();

	public UpdateServer(int port, int tlsPort, File folder, File keystore) throws IOException, GeneralSecurityException {
		this.folder = folder;
		char[] password = "updates".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, false));
		server.start();
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", exchange -> handle(exchange, true));
		secure.start();
		tunnel = new ServerSocket(tlsPort, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(this::connect).start();
		System.out.println("update server: serving " + folder + " on 127.0.0.1:" + port() + " and TLS on " + tlsPort());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public int tlsPort() {
		return tunnel.getLocalPort();
	}

	/**
	 * The activation requests so far, each as "vendor=…&product=…&channel=…".
	 */
	public synchronized List<String> activations() {
		return new ArrayList<String>(activations);
	}

	public void stop() throws IOException {
		server.stop(0);
		secure.stop(0);
		tunnel.close();
	}

	/**
	 * Takes each proxy CONNECT on the TLS port and passes its bytes both ways to the HTTPS server.
	 */
	private void connect() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				StringBuilder request = new StringBuilder();
				for (int c; !request.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; ) {
					request.append((char) c);
				}
				System.out.println("update server: " + request.toString().split("\r\n")[0]);
				Socket target = new Socket(InetAddress.getByName("127.0.0.1"), secure.getAddress().getPort());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
				pipe(client, target);
				pipe(target, client);
			} catch (IOException e) {
				if (!tunnel.isClosed()) {
					System.out.println("update server: tunnel failed: " + e);
				}
			}
		}
	}

	private static void pipe(Socket from, Socket to) {
		new Thread(() -> {
			try (Socket in = from; Socket out = to) {
				in.getInputStream().transferTo(out.getOutputStream());
			} catch (IOException e) {
				// The other direction closed both sockets.
			}
		}).start();
	}

	private void handle(HttpExchange exchange, boolean tls) throws IOException {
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
			// Updates are served over TLS only.
			File file = new File(folder, path);
			if (tls && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				body = "Not found".getBytes("UTF-8");
			}
			System.out.println("update server: " + (tls ? "https " : "http ") + path + " " + status);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]), new File(args[3]));
	}
}
