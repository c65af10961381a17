// Stand-in for every server the app talks to (its backend under the placeholder hosts of
// stubs/hosts, and its chat server): one process on 127.0.0.1 serving http on port 80, https on
// 443 (key store from -Dstub.keystore, password changeit) and the chat relay on 13037.
// Tests call StubServer.start() (once per JVM, later calls do nothing); main() serves the start command.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {

	public static final int HTTP_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final int CHAT_PORT = 13037;
	/** Set once the ports are bound in this JVM (by whichever class loader got there first). */
	private static final String STARTED = "stubserver.started";

	private static StubServer running;

	public final Backend backend;
	public final ChatRelay chat;

	StubServer() throws Exception {
		backend = new Backend(new File(System.getProperty("stub.seed", "stubs/server/seed.json")));
		chat = new ChatRelay(backend);
		new Media(backend, new Chat(chat));
		new Storage(backend);
		new Groups(backend, chat);
		new Friends(backend, chat);
		new Ads(backend);
		new Calls(chat);
		new Directories(backend);
		new Classifieds(backend);
		new Profile(backend);
		new Albums(backend);
	}

	/** Starts the server unless it already runs in this JVM. */
	public static synchronized void start() {
		synchronized (System.class) { // shared by every class loader
			if (running != null || System.getProperty(STARTED) != null)
				return;
			try {
				StubServer server = new StubServer();
				server.listen();
				running = server;
				System.setProperty(STARTED, "true");
			} catch (Exception e) {
				throw new IllegalStateException("stub server could not start: " + e, e);
			}
		}
	}

	/** The running server (started by this class loader). */
	public static StubServer get() {
		if (running == null)
			throw new IllegalStateException(System.getProperty(STARTED) == null
					? "stub server not started; call StubServer.start()"
					: "stub server was started by another class loader of this JVM");
		return running;
	}

	/** For tests: the confirmation code the account with this user name has to type, or null. */
	public static String confirmCode(String userName) {
		return get().backend.confirmCodeOf(userName);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server: http " + HTTP_PORT + ", https " + HTTPS_PORT + ", chat " + CHAT_PORT);
		new CountDownLatch(1).await();
	}

	private void listen() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		final HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
		final HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-http");
				t.setDaemon(true);
				return t;
			}
		});
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		};
		http.createContext("/", handler);
		https.createContext("/", handler);
		http.setExecutor(pool);
		https.setExecutor(pool);
		// The servers' dispatcher threads take their daemon flag from the thread that starts them.
		Thread starter = new Thread(new Runnable() {
			public void run() {
				http.start();
				https.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		starter.join();
		chat.listen(CHAT_PORT);
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("stub.keystore", "target/stub-server.jks");
		char[] password = "changeit".toCharArray();
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	void serve(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/apis/API2/") && path.endsWith(".php")) {
				String name = path.substring("/apis/API2/".length(), path.length() - ".php".length());
				Request r = new Request(ex.getRequestHeaders().getFirst("Host"), ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
				Object reply = backend.call(name, r);
				if (reply == null) {
					System.err.println("stub server: no endpoint " + name);
					code = 404;
					reply = Backend.fail("No such API: " + name);
				}
				body = Json.write(reply).getBytes("UTF-8");
			} else {
				// Google's maps calls are endpoints named by their path; other paths are stored files
				Object reply = backend.call(path, new Request(ex.getRequestHeaders().getFirst("Host"),
						ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody()));
				Backend.StoredFile file = reply instanceof Backend.StoredFile ? (Backend.StoredFile) reply : backend.file(path);
				if (reply != null && file == null) {
					body = Json.write(reply).getBytes("UTF-8");
				} else if (file == null) {
					code = 404;
					body = Json.write(Backend.fail("Not found: " + path)).getBytes("UTF-8");
				} else {
					type = file.contentType;
					body = file.data;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = Json.write(Backend.fail("Server error: " + e)).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}
}
