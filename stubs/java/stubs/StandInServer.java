/*
 * Stand-in for the application server the clients start from, on the JDK's HTTP server:
 *   java -cp target/classes stubs.StandInServer <port> [<root dir>]
 * HTTPS when -Djavax.net.ssl.keyStore (and -Djavax.net.ssl.keyStorePassword) name a key store.
 * "/" and "/ServiceDispatcherServlet" answer 200; the two starter servlets answer a serialized
 * MyAppletStub made from this server's address and the query received; "/logo/" and "/CODE/"
 * serve the files under the root dir; "/provision" and "/CodeSynServlet" answer a digest of those
 * files. Each request is logged to standard output.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import nc.vo.starter.MyAppletStub;

public class StandInServer {
	private final File root;
	private final String scheme;

	StandInServer(File root, String scheme) {
		this.root = root;
		this.scheme = scheme;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File root = new File(args.length > 1 ? args[1] : ".").getAbsoluteFile();
		boolean https = System.getProperty("javax.net.ssl.keyStore") != null;
		HttpServer server;
		if (https) {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server = s;
		} else {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		}
		StandInServer handler = new StandInServer(root, https ? "https" : "http");
		server.createContext("/", handler::handle);
		server.start();
		System.out.println("stand-in server on " + handler.scheme + " port " + port + ", root " + root);
	}

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			ex.getRequestBody().readAllBytes();
			byte[] body;
			if (path.isEmpty() || path.equals("/") || path.equals("/ServiceDispatcherServlet")) {
				body = "OK".getBytes("UTF-8");
			} else if (path.equals("/service/jstarterservlet") || path.equals("/service/ncstarterservlet")) {
				body = appletStub(ex);
			} else if (path.startsWith("/logo/") || path.startsWith("/CODE/")) {
				File f = new File(root, path.substring(1));
				body = f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
			} else if (path.equals("/provision") || path.equals("/CodeSynServlet")) {
				body = digest().getBytes("UTF-8");
			} else {
				body = null;
			}
			if (body == null) {
				status = 404;
				body = "Not found".getBytes("UTF-8");
			}
			boolean head = "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(status, head ? -1 : body.length);
			if (!head) {
				OutputStream out = ex.getResponseBody();
				out.write(body);
			}
		} finally {
			ex.close();
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
					+ ex.getRequestURI().getRawQuery() + " " + status);
		}
	}

	private byte[] appletStub(HttpExchange ex) throws IOException {
		String hostHeader = ex.getRequestHeaders().getFirst("Host");
		String host = hostHeader == null ? ex.getLocalAddress().getHostString()
				: hostHeader.replaceAll(":\\d+$", "");
		int port = ex.getLocalAddress().getPort();
		URL base = new URL(scheme, host, port, "/");
		MyAppletStub stub = new MyAppletStub(base, base);
		stub.setParameter("SCHEME", scheme);
		stub.setParameter("SERVER_IP", host);
		stub.setParameter("SERVER_HOST_NAME", host);
		stub.setParameter("SERVER_PORT", String.valueOf(port));
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					stub.setParameter(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
							URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(stub);
		out.close();
		return bytes.toByteArray();
	}

	/** SHA-256 over the names and contents of the files under the root dir. */
	private String digest() throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			List<Path> files;
			try (Stream<Path> s = Files.walk(root.toPath())) {
				files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path p : files) {
				md.update(root.toPath().relativize(p).toString().getBytes("UTF-8"));
				md.update(Files.readAllBytes(p));
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
