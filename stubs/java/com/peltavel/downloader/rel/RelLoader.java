package com.peltavel.downloader.rel;

/*
 * Java half of the stand-in for the native library "rel-downloader" (outside code, not shipped
 * here); its C half is stubs/native/rel-downloader.c, which calls the static methods below for
 * JniHelper's native methods and hands the queued events on to JniHelper.
 *
 * A load fetches the bytes from..to (inclusive; to 0 means to the end) of a URL with an HTTP
 * Range request in a thread of its own and appends them to a file in the folder given to init,
 * so a block resumes after the bytes it already holds. What happens is queued as events:
 * REL_LOAD_STATE_START once the server answers, a progress event for every piece received,
 * then REL_LOAD_STATE_SUCCESS when all bytes have come or REL_LOAD_STATE_FAIL when the
 * connection or the server failed, or the load was stopped.
 *
 * Where the download host is: every URL's host is replaced by the system property
 * "download.host" (default 127.0.0.1) and its port by "download.port" (default: the port given
 * for that host name by addHost, else the URL's), so no run reaches a host that the code names.
 */

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RelLoader {

	// the states of DownloadCallback.REL_LOAD_STATE_*
	static final int STATE_START   = 2;
	static final int STATE_SUCCESS = 6;
	static final int STATE_FAIL    = 8;

	/** One queued event: a state change (state >= 0) or progress (state -1). */
	public static final class Event {
		public final String name;
		public final int    state;
		public final long   increment;
		public final long   current;
		public final long   total;

		Event(String name, int state, long increment, long current, long total) {
			this.name = name;
			this.state = state;
			this.increment = increment;
			this.current = current;
			this.total = total;
		}
	}

	private static final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<Event>();
	private static final Map<String, Load> loads = new HashMap<String, Load>();
	private static final Map<String, Long> hostPorts = new HashMap<String, Long>();
	private static String folder;
	private static int lastId;

	private RelLoader() {
	}

	public static synchronized void init(String path) {
		folder = path;
	}

	/** Notes the port of a host name (the address given is not used: see above). */
	public static synchronized void addHost(String name, String host, long port) {
		if (name != null && port > 0) {
			hostPorts.put(name, port);
		}
	}

	/** Starts a load; returns its number, or 0 or less when it cannot start. */
	public static synchronized int add(String name, String url, String file, long from, long to) {
		if (folder == null || name == null || url == null || file == null || from < 0
				|| (to > 0 && from > to)) {
			return -1;
		}
		if (loads.containsKey(name)) {
			return -2;	// already loading
		}
		Load load = new Load(++lastId, name, url, new File(folder, file), from, to);
		loads.put(name, load);
		load.start();
		return load.id;
	}

	/** The next queued event, or null. */
	public static Event poll() {
		return events.poll();
	}

	/** True when nothing loads and nothing is queued. */
	public static synchronized boolean idle() {
		return loads.isEmpty() && events.isEmpty();
	}

	/** Stops the load of that name; it ends with REL_LOAD_STATE_FAIL. */
	public static synchronized void stop(String name) {
		Load load = loads.get(name);
		if (load != null) {
			load.cancel(false);
		}
	}

	/** Stops every load without further events and drops the queue. */
	public static synchronized void exit() {
		for (Load load : loads.values()) {
			load.cancel(true);
		}
		loads.clear();
		events.clear();
	}

	static URL target(String url) throws IOException {
		URL u = new URL(url);
		long port;
		synchronized (RelLoader.class) {
			Long named = hostPorts.get(u.getHost());
			port = named != null ? named : (u.getPort() > 0 ? u.getPort() : u.getDefaultPort());
		}
		port = Long.getLong("download.port", port);
		String host = System.getProperty("download.host", "127.0.0.1");
		return new URL(u.getProtocol(), host, (int) port, u.getFile());
	}

	private static final class Load extends Thread {
		final int    id;
		final String name;
		final String url;
		final File   file;
		final long   from;
		final long   to;
		volatile boolean cancelled;
		volatile boolean silent;
		volatile HttpURLConnection connection;

		Load(int id, String name, String url, File file, long from, long to) {
			super("rel-loader-" + id);
			setDaemon(true);
			this.id = id;
			this.name = name;
			this.url = url;
			this.file = file;
			this.from = from;
			this.to = to;
		}

		void cancel(boolean quiet) {
			silent = quiet;
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		private void push(int state, long increment, long current, long total) {
			if (!silent) {
				events.add(new Event(name, state, increment, current, total));
			}
		}

		@Override
		public void run() {
			int end = STATE_FAIL;
			try {
				end = load();
			} catch (IOException e) {
				end = STATE_FAIL;
			} finally {
				HttpURLConnection c = connection;
				if (c != null) {
					c.disconnect();
				}
				synchronized (RelLoader.class) {
					push(cancelled ? STATE_FAIL : end, 0, 0, 0);
					if (loads.get(name) == this) {
						loads.remove(name);
					}
				}
			}
		}

		private int load() throws IOException {
			boolean ranged = from > 0 || to > 0;
			HttpURLConnection c = (HttpURLConnection) target(url).openConnection();
			connection = c;
			if (cancelled) {
				return STATE_FAIL;
			}
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (ranged) {
				c.setRequestProperty("Range", "bytes=" + from + "-" + (to > 0 ? String.valueOf(to) : ""));
			}
			int code = c.getResponseCode();
			if (code != (ranged ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
				return STATE_FAIL;
			}
			long length = to > 0 ? to - from + 1 : c.getContentLengthLong();
			long have = ranged ? file.length() : 0;	// bytes of this block already on disk
			long total = length >= 0 ? have + length : -1;
			push(STATE_START, 0, have, total);

			byte[] buf = new byte[64 * 1024];
			long got = 0;
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(file, ranged);
			try {
				int n;
				while (!cancelled && (length < 0 || got < length)
						&& (n = in.read(buf, 0, (int) (length < 0 ? buf.length : Math.min(buf.length, length - got)))) > 0) {
					out.write(buf, 0, n);
					got += n;
					push(-1, n, have + got, total);
				}
			} finally {
				out.close();
				in.close();
			}
			return length < 0 || got == length ? STATE_SUCCESS : STATE_FAIL;
		}
	}
}
