// Stand-in for the recharge channel's HTTP server, which can't be had here: a small working
// replacement for local runs and tests, written from what Send and CheckBatch send and read.
// Start: java stubs/channel/ChannelServer.java PORT CUSTOMER TOKEN
package channel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelServer {

	public static void main(String[] args) throws Exception {
		ChannelServer s = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("channel stand-in listening on http://localhost:" + s.port());
	}

	final HttpServer server;
	final String customer;
	final String token;
	/** Stored orders by transCode: phone, product, effectType. */
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();

	ChannelServer(HttpServer server, String customer, String token) {
		this.server = server;
		this.customer = customer;
		this.token = token;
	}

	/** Listens on localhost; port 0 takes a free one. */
	public static ChannelServer start(int port, String customer, String token) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		final ChannelServer s = new ChannelServer(server, customer, token);
		server.createContext("/", ex -> {
			try {
				s.handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		String json;
		if ("/nettraffic/api/order".equals(path)) {
			json = order(parse(new String(readAll(ex.getRequestBody()), "UTF-8")));
		} else if ("/nettraffic/api/transaction".equals(path)) {
			json = transaction(parse(ex.getRequestURI().getRawQuery()));
		} else {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	String order(Map<String, String> p) throws Exception {
		if (!signed(p)) {
			return answer("101", "wrong customer or userKey", "transCode", "");
		}
		String phone = p.get("phone");
		String product = p.get("product");
		if (phone == null || phone.isEmpty() || product == null || product.isEmpty()) {
			return answer("102", "phone or product is empty", "transCode", "");
		}
		String transCode = customer + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%03d", new Random().nextInt(1000));
		Map<String, String> order = new HashMap<String, String>();
		order.put("phone", phone);
		order.put("product", product);
		order.put("effectType", String.valueOf(p.get("effectType")));
		orders.put(transCode, order);
		return answer("0", "order accepted", "transCode", transCode);
	}

	String transaction(Map<String, String> p) throws Exception {
		if (!signed(p)) {
			return answer("101", "wrong customer or userKey", "phone", "");
		}
		Map<String, String> order = p.get("transCode") == null ? null : orders.get(p.get("transCode"));
		if (order == null) {
			return answer("103", "transCode not found", "phone", "");
		}
		return answer("0", "order recharged", "phone", order.get("phone"));
	}

	boolean signed(Map<String, String> p) throws Exception {
		if (!customer.equals(p.get("customer"))) {
			return false;
		}
		byte[] d = MessageDigest.getInstance("MD5").digest((customer + token + p.get("timestamp")).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : d) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().equals(p.get("userKey"));
	}

	static String answer(String code, String msg, String key, String value) {
		return "{\"resultCode\":\"" + code + "\",\"resultMsg\":\"" + msg + "\",\"" + key + "\":\""
				+ value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}

	static Map<String, String> parse(String form) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		if (form == null || form.isEmpty()) {
			return p;
		}
		for (String pair : form.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return p;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
