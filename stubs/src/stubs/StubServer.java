package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the remote host and the Shoutcast server that Audio283591's tracks point at
 * (http://127.0.0.1:8937/...). It serves the files under stubs/www as they are:
 * /audio/remote_track.mp3 (a remote audio file), /playlist.m3u (a remote playlist), /live (the live
 * stream, a few KB of audio) and /7.html (the Shoutcast status line).
 * <p/>
 * The folder is the system property {@code stubs.root}, or else stubs/www (or ../stubs/www)
 * relative to the working directory. Run {@code java stubs/src/stubs/StubServer.java [port]} to
 * serve until killed; tests call {@link #start(int)} and {@link #stop()}.
 */
public final class StubServer {
	public static final int DEFAULT_PORT = 8937;

	private static HttpServer server;

	private StubServer() {
	}

	public static synchronized void start(int port) {
		if (server != null) {
			return;
		}
		final File root = findRoot();
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
		}
		server.createContext("/", new FileHandler(root));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Serving " + findRoot().getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
	}

	static File findRoot() {
		final String property = System.getProperty("stubs.root");
		if (property != null) {
			return new File(property);
		}
		final File local = new File("stubs/www");
		return local.isDirectory() ? local : new File("../stubs/www");
	}

	static String contentType(String name) {
		if (name.endsWith(".mp3") || name.equals("live")) {
			return "audio/mpeg";
		}
		if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	private static final class FileHandler implements HttpHandler {
		private final File root;

		FileHandler(File root) {
			this.root = root;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				final String path = exchange.getRequestURI().getPath();
				final File file = new File(root, path);
				final boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
				if (!inside || !file.isFile()
						|| !("GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod()))) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				final byte[] body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				if ("HEAD".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(200, -1);
					return;
				}
				exchange.sendResponseHeaders(200, body.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} finally {
				exchange.close();
			}
		}
	}
}
