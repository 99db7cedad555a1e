/*
 * Checks how ZTSHttp's GET and multipart POST tasks turn the replies of a small loopback HTTP
 * server into a ResponsePack. A fresh server starts for each test. Its handler picks a reply by
 * request path and keeps the last request body for the POST checks. The helper run executes a task
 * on the calling thread, then idles the main looper, so the listener has fired by the time it
 * returns. The listener writes into a one-slot array, which run then reads back.
 */
package com.library.zts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * ZTSHttp's reply parsing against a small server on loopback that answers in the protocol of the
 * game server: a JSON ResponsePack {result, resultData} with resultData packed by ZTSPacket.
 */
@RunWith(RobolectricTestRunner.class)
public class ZTSHttpTest {

	/**
	 * Runs each task inline, so the background work ends before executeOnExecutor returns.
	 */
	private static final Executor NOW = Runnable::run;
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	private volatile String lastBody;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and base reads the real one back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			lastBody = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String reply;
			if (path.equals("/ok"))
				reply = "{\"result\":\"OK\",\"resultData\":\"" + ZTSPacket.Serializing.getStringZipped("{\"query\":\"" + ex.getRequestURI().getQuery() + "\"}") + "\"}";
			else if (path.equals("/refused")) reply = "{\"result\":\"VERSION_DIFF\",\"resultData\":\"\"}";
			else if (path.equals("/broken")) reply = "<html>Internal error</html>";
			else reply = "";
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows, so /empty and any other
			// unknown path get an empty reply.
			ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/** Runs the task's background part here, then delivers onPostExecute; returns what the listener got. */
	private static ZTSHttp.ResponsePack run(AsyncTask<String, Void, ZTSHttp.ResponsePack> task, ZTSHttp.ResponsePack[] got) {
		task.executeOnExecutor(NOW, "");
		// Delivers the onPostExecute posted to the main looper, so the listener has run before
		// got[0] is read.
		shadowOf(Looper.getMainLooper()).idle();
		return got[0];
	}

	private ZTSHttp.ResponsePack get(String path) {
		final ZTSHttp.ResponsePack[] got = {null};
		return run(new ZTSHttp.httpGet(base + path, r -> got[0] = r), got);
	}

	@Test
	public void getRepliesOkServerErrorWordAndBrokenBody() {
		ZTSHttp.ResponsePack ok = get("/ok?project=AOS&user=12");
		assertFalse(ok.hasTechnicalError());
		assertEquals("OK", ok.result);
		assertEquals("{\"query\":\"project=AOS&user=12\"}", ZTSPacket.Serializing.getStringUnzipped(ok.resultData));

		// A server error word is no technical error: the caller reads it from result.
		ZTSHttp.ResponsePack refused = get("/refused");
		assertFalse(refused.hasTechnicalError());
		assertEquals("VERSION_DIFF", refused.result);

		ZTSHttp.ResponsePack broken = get("/broken");
		assertTrue(broken.hasTechnicalError());
		assertFalse(broken.hasInternetConnectionError());
		assertEquals("JSON_ERROR", broken.resultInternal);

		assertEquals("JSON_ERROR", get("/empty").resultInternal);

		// With the server stopped the connection fails, which the task reports as IO_ERROR rather
		// than JSON_ERROR.
		server.stop(0);
		assertEquals("IO_ERROR", get("/ok").resultInternal);
	}

	@Test
	public void postSendsOneMultipartPartAndParsesTheReply() {
		final ZTSHttp.ResponsePack[] got = {null};
		String payload = ZTSPacket.Serializing.getStringZipped("{\"chatListItems\":[]}");
		ZTSHttp.ResponsePack ok = run(new ZTSHttp.httpPostFileAttachment(payload.getBytes(StandardCharsets.US_ASCII), base + "/ok?project=AOS", r -> got[0] = r), got);
		assertEquals("OK", ok.result);
		assertFalse(ok.hasTechnicalError());
		// Without a file name the part is named data.dat, and the boundary is five asterisks.
		assertTrue(lastBody.startsWith("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"data.dat\"\r\n\r\n" + payload + "\r\n--*****--"));

		// Cleared so a stale result from the first POST cannot pass the next check.
		got[0] = null;
		assertEquals("JSON_ERROR", run(new ZTSHttp.httpPostFileAttachment(new byte[]{1}, "map.map", base + "/broken", r -> got[0] = r), got).resultInternal);
		assertTrue(lastBody.contains("filename=\"map.map\""));

		// An empty reply reaches the listener as null (the callers check for it).
		got[0] = new ZTSHttp.ResponsePack();
		// got[0] starts non-null, so null here shows the listener was called with null and not
		// skipped.
		assertNull(run(new ZTSHttp.httpPostFileAttachment(new byte[]{1}, base + "/empty", r -> got[0] = r), got));
	}
}
