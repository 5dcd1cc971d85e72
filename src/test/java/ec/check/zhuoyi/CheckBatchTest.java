/*
 * Tests CheckBatch.checkReportBatchRun against a ChannelServer started once per class on a free
 * local port and stopped after all tests. The first test first places a real order through
 * Send.newRun, because a status query needs a transCode that the server knows. It then checks the
 * returned state and info and the query log. The second test points UrlReport at an unknown path
 * to check how an HTTP failure is reported.
 */
package ec.check.zhuoyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import channel.ChannelServer;
import constant.zhuoyi.Constant;
import ec.send.zhuoyi.Send;

public class CheckBatchTest {

	static ChannelServer stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// The customer and token given here must match those that query() puts in the map, or the
		// server refuses the signed request.
		stub = ChannelServer.start(0, "CUSTOMER_ID", "YOUR_TOKEN");
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	static Map<String,String> query(String transCode) {
		Map<String,String> infoMap = new HashMap<String,String>();
		infoMap.put("customer", "CUSTOMER_ID");
		infoMap.put("token", "YOUR_TOKEN");
		// UrlReport is built from stub.port(), so it only works after startStub has run.
		infoMap.put("UrlReport", "http://localhost:" + stub.port() + "/nettraffic/api/transaction");
		infoMap.put("checkBatchLogPath", "Logs/test/checkReportBatchBackTxt.txt");
		infoMap.put("transCode", transCode);
		return infoMap;
	}

	@Test
	public void queriesSubmittedOrder() throws Exception {
		// query(null) is reused as the base of an order map, so the report keys travel to
		// Send.newRun alongside the send keys.
		Map<String,String> order = query(null);
		order.put("UrlSend", "http://localhost:" + stub.port() + "/nettraffic/api/order");
		order.put("effectType", "0");
		order.put("sendLogPath", "Logs/test/submitBackTxt.txt");
		order.put("phone", "13900000000");
		order.put("areaRange", "shanghaiLiantongQuanguo");
		order.put("product", "20M");
		// On success, "info" is the transCode, which the status query below needs.
		String transCode = Send.newRun(order).get("info");

		Path log = Paths.get(Constant.rootPath + "Logs/test/checkReportBatchBackTxt.txt");
		// The log is deleted first so that the read below sees only this run, and readAllBytes
		// fails if nothing was written.
		Files.deleteIfExists(log);
		Map<String,String> r = CheckBatch.checkReportBatchRun(query(transCode));
		assertEquals("success", r.get("state"));
		// info has the form transCode:resultCode@resultMsg#, e.g. "CUSTOMER_ID…:0@order
		// recharged#" for code "0".
		assertEquals(transCode + ":0@order recharged#", r.get("info"));

		String text = new String(Files.readAllBytes(log), "UTF-8");
		// The log holds key:value-#; pairs plus the userKey and the raw JSON reply, but must never
		// hold the token.
		assertTrue(text, text.contains("transCode:" + transCode + "-#;"));
		assertTrue(text, text.contains("userKey:"));
		assertTrue(text, text.contains("\"phone\":\"13900000000\""));
		assertFalse(text, text.contains("YOUR_TOKEN"));
	}

	@Test
	public void reportsHttpError() {
		// Any transCode will do here, since the request fails with 404 before any lookup.
		Map<String,String> infoMap = query("CUSTOMER_ID20160426130957922849");
		infoMap.put("UrlReport", "http://localhost:" + stub.port() + "/nettraffic/api/none");
		Map<String,String> r = CheckBatch.checkReportBatchRun(infoMap);
		assertEquals("error", r.get("state"));
		// The HTTP status code is appended after the fixed message.
		assertEquals("连接运营商服务器HTTP错误:404", r.get("info"));
	}
}
