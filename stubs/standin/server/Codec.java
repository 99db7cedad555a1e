// Stand-in for the game's server (can't be had here): the wire codec and the request/reply helpers that the
// stand-in's routes share. Zipped data is Base64 (standard alphabet) of GZIP-compressed UTF-8 text, as
// ZTSPacket.Serializing writes it; raw Deflate is read too. Multipart uploads carry one part "uploadedfile".
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Base64/GZIP codec, query and multipart parsing, and the ResponsePack reply form of the stand-in server.
 */
public class Codec {
	public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Base64 of the GZIP of the UTF-8 text (ZTSPacket.Serializing.getStringZipped). */
	public static String zip(String plain) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
				gz.write(plain.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(bo.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The inverse of zip; line breaks in the Base64 text (Android's DEFAULT flag) are skipped. */
	public static String unzip(String b64) throws IOException {
		byte[] b = Base64.getMimeDecoder().decode(b64.trim());
		InputStream in = b.length > 1 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b
				? new GZIPInputStream(new ByteArrayInputStream(b)) : new InflaterInputStream(new ByteArrayInputStream(b));
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The JSON object inside a zipped text (the upload bodies). */
	public static JsonObject unzipJson(String b64) throws IOException {
		return GSON.fromJson(unzip(b64), JsonObject.class);
	}

	/** ZTSHttp.ResponsePack: result and resultData, the latter always a JSON string. */
	public static String rp(String result, String resultData) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("result", result);
		m.put("resultData", resultData == null ? "" : resultData);
		return GSON.toJson(m);
	}

	/** An "OK" ResponsePack carrying Z(JSON of o). */
	public static String ok(Object o) {
		return rp("OK", zip(GSON.toJson(o)));
	}

	/** Query parameters, URL-decoded; a bare name (no '=') maps to "". */
	public static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String kv : raw.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return q;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The bytes of the first part of a multipart/form-data body, or null when the body has none. */
	public static byte[] filePart(byte[] body, String contentType) {
		int bi = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (bi < 0 || body == null) return null;
		String boundary = contentType.substring(bi + 9).trim(), s = new String(body, StandardCharsets.ISO_8859_1);
		int start = s.indexOf("--" + boundary), head = start < 0 ? -1 : s.indexOf("\r\n\r\n", start);
		int end = s.indexOf("\r\n--" + boundary, head + 4);
		if (head < 0 || end < 0) return null;
		byte[] out = new byte[end - head - 4];
		System.arraycopy(body, head + 4, out, 0, out.length);
		return out;
	}

	/** Whole number from a parameter; def when absent or not a number. */
	public static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** A parameter that holds something: not absent, not empty and not the text "null". */
	public static boolean given(String s) {
		return s != null && !s.isEmpty() && !s.equals("null");
	}

	/** Member of a JSON object as text, null when absent. */
	public static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** Server time as the client parses it ("yyyy-MM-dd HH:mm:ss", local zone); also the day key "yyyy-MM-dd". */
	public static String time(long ms, boolean dayOnly) {
		return new SimpleDateFormat(dayOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}
}
