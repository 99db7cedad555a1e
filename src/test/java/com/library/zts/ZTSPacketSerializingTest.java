package com.library.zts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Base64-of-GZIP packing that saves, map holders, chat caches and the server's resultData go
 * through, and the zip reading of zipped map files.
 */
@RunWith(RobolectricTestRunner.class)
public class ZTSPacketSerializingTest {

	private static String read(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void packedTextComesBackTheSameWayOnBothReadPaths() throws Exception {
		StringBuilder sb = new StringBuilder("{\"mapName\":\"Árvíztűrő tükörfúrógép ✈\",\"tiles\":[");
		for (int i = 0; i < 5000; i++) sb.append(i % 7).append(',');
		String json = sb.append("0]}").toString();

		String packed = ZTSPacket.Serializing.getStringZipped(json);
		// One line of standard Base64 (it travels in JSON strings, multipart bodies and prefs)...
		assertEquals(-1, packed.indexOf('\n'));
		byte[] raw = Base64.decode(packed, 0);
		// ...of GZIP data, the form the server stand-in reads and writes.
		assertArrayEquals(new byte[]{(byte) 0x1f, (byte) 0x8b}, new byte[]{raw[0], raw[1]});

		assertEquals(json, ZTSPacket.Serializing.getStringUnzipped(packed));
		// LocalSaveManager's streamed load: decompressStream(Base64.decode(s, 0)).
		assertEquals(json, read(ZTSPacket.Zip.decompressStream(raw)));
		assertEquals(json, ZTSPacket.fileGetStringFromB64zip(packed));
		assertEquals("", ZTSPacket.Serializing.getStringUnzipped(ZTSPacket.Serializing.getStringZipped("")));
	}

	@Test
	public void brokenInputThrowsWhatTheCallersCatch() {
		String notGzip = Base64.encodeToString("{\"plain\":true}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		String truncated = ZTSPacket.Serializing.getStringZipped("some text to be cut short").substring(0, 12);
		for (String broken : new String[]{notGzip, truncated, "not base64 at all!"}) {
			try {
				ZTSPacket.Serializing.getStringUnzipped(broken);
				fail("no exception for " + broken);
			} catch (RuntimeException expected) {
				// callers wrap the unzip in try/catch(Exception) and treat this as no data
			}
		}
		assertNull(ZTSPacket.Serializing.getStringZipped(null));
	}

	@Test
	public void zippedMapFileGivesItsFirstEntry() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.putNextEntry(new ZipEntry("map.json"));
		zos.write("{\"triggers\":[]}".getBytes(StandardCharsets.UTF_8));
		zos.close();

		assertEquals("{\"triggers\":[]}", ZTSPacket.Zip.readZipStream(ZTSPacket.Zip.getZipInputStream(bos.toByteArray())));
		assertNull(ZTSPacket.Zip.readZipStream(ZTSPacket.Zip.getZipInputStream("not a zip".getBytes(StandardCharsets.UTF_8))));
	}
}
