/*
 * Tests Send.newRun against a ChannelServer started once per class on a free local port. The tests
 * cover a successful order, the mapping of area and size to channel product codes, errors from a
 * bad token or a wrong URL, and the submit log. The server's orders map is read by the transCode
 * returned in "info" to see exactly what was stored. The tests share one server, so
 * mapsAreaAndSize compares order counts instead of assuming the map is empty.
 */
package ec.send.zhuoyi;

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

public class SendTest {

	static ChannelServer stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system choose a free port; the credentials must match those that order()
		// sends.
		stub = ChannelServer.start(0, "CUSTOMER_ID", "YOUR_TOKEN");
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** The values Send.main fills in, pointed at the stand-in. */
	static Map<String,String> order(String areaRange, String product) {
		Map<String,String> infoMap = new HashMap<String,String>();
		infoMap.put("customer", "CUSTOMER_ID");
		infoMap.put("token", "YOUR_TOKEN");
		infoMap.put("UrlSend", "http://localhost:" + stub.port() + "/nettraffic/api/order");
		infoMap.put("effectType", "0");
		infoMap.put("sendLogPath", "Logs/test/submitBackTxt.txt");
		infoMap.put("phone", "13900000000");
		infoMap.put("areaRange", areaRange);
		// Only areaRange and product vary between tests; Send maps the pair to a channel product
		// code before sending.
		infoMap.put("product", product);
		return infoMap;
	}

	@Test
	public void submitsOrder() {
		Map<String,String> r = Send.newRun(order("shanghaiLiantongQuanguo", "20M"));
		assertEquals("success", r.get("state"));
		assertTrue(r.get("info").startsWith("CUSTOMER_ID"));
		// shanghaiLiantongQuanguo with 20M must reach the server as product code "02310002003".
		assertEquals("02310002003", stub.orders.get(r.get("info")).get("product"));
		assertEquals("13900000000", stub.orders.get(r.get("info")).get("phone"));
	}

	@Test
	public void mapsAreaAndSize() {
		// The count is taken so the test can show that rejected orders never reached the server.
		int before = stub.orders.size();
		Map<String,String> r = Send.newRun(order("beijingYidong", "20M"));
		assertEquals("error", r.get("state"));
		// An unknown area is rejected with a message naming the phone number, not the area.
		assertEquals("充值流量13900000000地区错误。", r.get("info"));
		r = Send.newRun(order("shanghaiLiantongQuanguo", "10M"));
		assertEquals("error", r.get("state"));
		// An unsupported size is rejected with a message naming the size.
		assertEquals("充值流量10M大小错误。", r.get("info"));
		// An unchanged count proves both rejections happened before any request was sent.
		assertEquals(before, stub.orders.size());

		r = Send.newRun(order("shanghaiDianxinQuanguo", "1G"));
		assertEquals("success", r.get("state"));
		// shanghaiDianxinQuanguo with 1G maps to "03310102403".
		assertEquals("03310102403", stub.orders.get(r.get("info")).get("product"));
	}

	@Test
	public void reportsServerErrors() {
		Map<String,String> infoMap = order("shanghaiLiantongQuanguo", "20M");
		// A wrong token gives a userKey that the server rejects, and info then starts with the
		// server's result code and a dash, e.g. "101-…".
		infoMap.put("token", "WRONG_TOKEN");
		Map<String,String> r = Send.newRun(infoMap);
		assertEquals("error", r.get("state"));
		assertTrue(r.get("info"), r.get("info").startsWith("101-"));

		infoMap = order("shanghaiLiantongQuanguo", "20M");
		// An unknown path answers 404, which is reported as a fixed message followed by the
		// status.
		infoMap.put("UrlSend", "http://localhost:" + stub.port() + "/nettraffic/api/none");
		r = Send.newRun(infoMap);
		assertEquals("error", r.get("state"));
		assertEquals("连接运营商服务器HTTP错误:404", r.get("info"));
	}

	@Test
	public void logsWithoutToken() throws Exception {
		Path log = Paths.get(Constant.rootPath + "Logs/test/submitBackTxt.txt");
		// The log is deleted first so the read sees only this run; readAllBytes throws if Send
		// wrote nothing.
		Files.deleteIfExists(log);
		Send.newRun(order("shanghaiLiantongQuanguo", "20M"));
		String text = new String(Files.readAllBytes(log), "UTF-8");
		assertTrue(text, text.contains("customer:CUSTOMER_ID-#;"));
		assertTrue(text, text.contains("phone:13900000000-#;"));
		// The log records the mapped product code, not the requested size "20M".
		assertTrue(text, text.contains("product:02310002003-#;"));
		assertTrue(text, text.contains("responseTxt:"));
		// The token must not appear in the log, even though the userKey is derived from it.
		assertFalse(text, text.contains("YOUR_TOKEN"));
	}
}
