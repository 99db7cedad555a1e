// Stand-in for the game's server (can't be had here): a small HTTP server on 127.0.0.1 that keeps what the
// game posts in memory (Accounts, Games, Market) and answers every Defines.URL_* route in the protocol the
// client parses (see /work/shared/gaps/endpoints.txt). It knows no valid signature hash, so every check of
// the `h` parameter fails; its stores can be used directly by tests that begin behind that check.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server: start(port) runs it on loopback (port 0 = any free port), baseUrl() is the value
 * for the aos.server.url system property, stop() ends it. Every route answers HTTP 200 with a body.
 */
public class GameServer {
	/** One route: the reply body for a request (GET or POST, parameters in the query string). */
	public interface Route {
		String answer(Req r) throws Exception;
	}

	/** A request: its query parameters and, for multipart uploads, the bytes of the "uploadedfile" part. */
	public static class Req {
		public final Map<String, String> q;
		public final byte[] file;

		public Req(Map<String, String> q, byte[] file) {
			this.q = q;
			this.file = file;
		}

		public String p(String name) {
			return q.get(name);
		}

		/** The uploaded part as text (the clients upload ASCII Base64), null when none came. */
		public String fileText() {
			return file == null ? null : new String(file, StandardCharsets.UTF_8).trim();
		}
	}

	/**
	 * The signature hashes (GameUploadManager.getH) the server accepts. The game's signing certificate is
	 * not known here, so none: every request that carries `h` is refused.
	 */
	static final Set<String> KNOWN_HASHES = Collections.emptySet();

	public static boolean isHashOK(String h) {
		return h != null && KNOWN_HASHES.contains(h);
	}

	public final Accounts accounts = new Accounts();
	public final Games games = new Games(accounts);
	public final Market market = new Market(accounts);
	final Map<String, Route> routes = new HashMap<>();
	HttpServer http;

	GameServer() {
		accounts.register(routes);
		games.register(routes);
		market.register(routes);
	}

	/** Starts a server on 127.0.0.1 at the given port (0: any free one). */
	public static GameServer start(int port) throws IOException {
		GameServer s = new GameServer();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	static GameServer shared;

	/**
	 * The one server of this process on a free port, with aos.server.url pointing at it: the app
	 * reads its base URL once per process (Defines.BASE_URL), so every test of a run shares it.
	 */
	public static synchronized GameServer shared() throws IOException {
		if (shared == null) {
			shared = start(0);
			System.setProperty("aos.server.url", shared.baseUrl());
		}
		return shared;
	}

	/** The base URL of the routes, ending in "/" (Defines.BASE_URL's form). */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		Route route = routes.get(name);
		int code = 200;
		String out;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Req r = new Req(Codec.query(ex.getRequestURI().getRawQuery()), Codec.filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
			if (route == null) {
				code = 404;
				out = "No such route: " + name;
			} else {
				synchronized (this) {
					out = route.answer(r);
				}
			}
		} catch (Exception e) {
			out = Codec.rp("INVALID_PARAM", String.valueOf(e));
		}
		byte[] b = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (out.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** Starts the stand-in on the port given as the first argument (default 8080) and prints its base URL. */
	public static void main(String[] args) throws IOException {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.baseUrl());
	}
}
