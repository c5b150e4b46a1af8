/*
 * The handler maps the query's file name (lower-case letters and digits only) to a package in the
 * folder. It turns a Range header into an inclusive from..to span, where "bytes=-N" means the last
 * N bytes and an end past the file is cut to its last byte. It then streams that span in 64 KB
 * pieces.
 */
package downloadserver;

/*
 * Stand-in for the download server of the chapter packages (outside service, not reachable
 * here): an HTTP server on 127.0.0.1 that answers GET .../download.php?type=android&file=NAME
 * with the file NAME.pkg of its folder (built by ChapterPacker), the whole file (200) or the one
 * byte range of a "Range: bytes=FROM-TO" header (206; 416 when the range lies outside the file).
 * Any other request gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadServer implements HttpHandler {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final File folder;
	private HttpServer server;
	private ExecutorService pool;

	public DownloadServer(File folder) {
		this.folder = folder;
	}

	/** Listens on 127.0.0.1 at port (0: a free one); returns the port. */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
		server.createContext("/", this);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "download-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			File file = requested(ex);
			if (file == null || !"GET".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long size = file.length();
			long from = 0, to = size - 1;
			int code = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				Matcher m = RANGE.matcher(range.trim());
				boolean ok = m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0);
				if (ok) {
					if (m.group(1).length() == 0) {		// the last N bytes
						from = Math.max(0, size - Long.parseLong(m.group(2)));
					} else {
						from = Long.parseLong(m.group(1));
						if (m.group(2).length() > 0) {
							to = Math.min(to, Long.parseLong(m.group(2)));
						}
					}
					ok = from <= to;
				}
				if (!ok) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
			}
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			long length = to - from + 1;
			ex.sendResponseHeaders(code, length > 0 ? length : -1);
			RandomAccessFile in = new RandomAccessFile(file, "r");
			OutputStream out = ex.getResponseBody();
			try {
				in.seek(from);
				byte[] buf = new byte[64 * 1024];
				while (length > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, length));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					length -= n;
				}
			} finally {
				in.close();
				out.close();
			}
		} finally {
			ex.close();
		}
	}

	/** The package named by a download.php?type=android&file=NAME request, or null. */
	private File requested(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		if (path == null || !path.endsWith("/download.php") || query == null) {
			return null;
		}
		String type = null, name = null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String key = pair.substring(0, eq), value = pair.substring(eq + 1);
				if (key.equals("type")) {
					type = value;
				} else if (key.equals("file")) {
					name = value;
				}
			}
		}
		if (!"android".equals(type) || name == null || !name.matches("[a-z0-9]+")) {
			return null;
		}
		File file = new File(folder, name + ".pkg");
		return file.isFile() ? file : null;
	}
}
