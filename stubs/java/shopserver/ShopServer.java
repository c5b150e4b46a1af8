package shopserver;

/*
 * Stand-in for the two outside web services the shop calls through purchase.HTTPUtils (not
 * reachable here): the ads server and the purchase-report server, on one HTTP server on 127.0.0.1
 * (with "shop.http.base" set to its address, HTTPUtils sends every call here).
 *   GET  .../steinsgate_android.php  the ads: {"data":[{"img":ADDRESS,"url":ADDRESS},...]}, one
 *                                    entry for each PNG of its ads folder, by name
 *   GET  /ads/NAME.png               that picture; /ads/NAME.html a small page naming the ad
 *   POST .../setpurchase.php         a purchase report (form fields orderid, productid,
 *                                    purchasestate, purchasetime): kept in the order received and
 *                                    answered "OK"; 400 when a field is missing
 * Anything else gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShopServer implements HttpHandler {

	private static final String[] REPORT_FIELDS = { "orderid", "productid", "purchasestate", "purchasetime" };

	private final File ads;
	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private HttpServer server;

	/** ads: the folder of the ad pictures (NAME.png); missing or empty, there are no ads. */
	public ShopServer(File ads) {
		this.ads = ads;
	}

	/** Listens on 127.0.0.1 at port (0: a free one); returns the port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The purchase reports received so far, oldest first, each as its form fields. */
	public synchronized List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			if (path.endsWith("/steinsgate_android.php") && method.equals("GET")) {
				answer(ex, 200, "application/json", adList(ex).getBytes("UTF-8"));
			} else if (path.endsWith("/setpurchase.php") && method.equals("POST")) {
				Map<String, String> form = readForm(ex.getRequestBody());
				if (!form.keySet().containsAll(Arrays.asList(REPORT_FIELDS))) {
					answer(ex, 400, "text/plain", "missing field".getBytes("UTF-8"));
					return;
				}
				synchronized (this) {
					reports.add(form);
				}
				answer(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
			} else if (path.matches("/ads/[a-z0-9_]+\\.png") && method.equals("GET")
					&& new File(ads, path.substring(5)).isFile()) {
				answer(ex, 200, "image/png", Files.readAllBytes(new File(ads, path.substring(5)).toPath()));
			} else if (path.matches("/ads/[a-z0-9_]+\\.html") && method.equals("GET")
					&& new File(ads, path.substring(5, path.length() - 5) + ".png").isFile()) {
				String name = path.substring(5, path.length() - 5);
				answer(ex, 200, "text/html", ("<html><body><h1>" + name + "</h1></body></html>").getBytes("UTF-8"));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	/** The ads JSON: the folder's pictures, by name, with addresses on this server. */
	private String adList(HttpExchange ex) {
		String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/ads/";
		String[] names = ads.list();
		List<String> pictures = new ArrayList<String>();
		if (names != null) {
			for (String name : names) {
				if (name.matches("[a-z0-9_]+\\.png")) {
					pictures.add(name.substring(0, name.length() - 4));
				}
			}
		}
		pictures.sort(null);
		StringBuilder json = new StringBuilder("{\"data\":[");
		for (int i = 0; i < pictures.size(); i++) {
			json.append(i > 0 ? "," : "").append("{\"img\":\"").append(base).append(pictures.get(i))
					.append(".png\",\"url\":\"").append(base).append(pictures.get(i)).append(".html\"}");
		}
		return json.append("]}").toString();
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
