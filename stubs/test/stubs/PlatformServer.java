/*
 * Stand-in for the app's platform server (http://game.<domain>/... and http://plat.<domain>/...), which
 * cannot be had here. One JDK HttpServer on 127.0.0.1 serves both hosts (stubs/hosts maps game.localhost
 * and plat.localhost to 127.0.0.1; the app's domain setting is getDomain() = "localhost:<port>").
 * Run: java stubs/test/stubs/PlatformServer.java <port> [filesDir]   (prints the port, serves until killed)
 *
 * Endpoints (every request, /stub/ ones included, is recorded; see getRequests):
 *   /statistics.php?action=..&data=..      200 "ok"; 400 without action or data
 *   /userfeedback.php?chid..&mobile..&fmsg.. 200 "ok"; 400 without mobile or fmsg
 *   /uninstallfeedback.php?...              200 "ok"
 *   /getmsg.php?chid..&subchid..&uid..&time..  <msg period=".." time="..">[<upinfo><info/></upinfo>]
 *       [<msglist><mlist mid=".." mti=".." mcon=".."/>...</msglist>]</msg> from the messages handed in
 *       (each message is delivered once, then dropped); period/time only when set
 *   /genuser.php?...&data=..                <info uid="N"/>: a new uid for each new data value (a request
 *       without data is always a new user); the same data gets its uid again
 *   /genorder.php?uid=..&amt=..&gid=..&coin=..  a new order <order oid=".." uid=".." amt=".." gid=".."
 *       coin=".." paid="0|1"/>: 402 (unpaid) unless payNextOrder was called for that uid (or for any
 *       uid), then 200 paid="1" (the app takes HTTP 200 as paid); 400 without uid
 *   any other path: the file filesDir/<path> (e.g. /games/x.jar -> filesDir/games/x.jar); 200 whole,
 *       206 + Content-Range for "Range: bytes=s-" or "bytes=s-e", 416 when s >= length, 404 missing
 *   control (for the start): /stub/message?mid=..&title=..&content=..  /stub/schedule?period=..&time=..
 *       /stub/newversion?on=1|0  /stub/pay?uid=.. (no uid: any user)  -> 200 "ok"
 *
 * In-process API: PlatformServer(int port (0 = any free), File filesDir), start() throws IOException,
 * stop(), getPort(), getDomain(), getRequests(), awaitRequest(String pathPrefix, long timeoutMs) throws
 * InterruptedException (first recorded request starting with pathPrefix, waiting up to timeoutMs; else null),
 * addMessage(int mid, String title, String content), setSchedule(Long periodSeconds, String timeList),
 * setNewVersion(boolean), payNextOrder(String uid) (the next genorder.php of uid, null: of anyone, is paid;
 * one order per call).
 * A recorded request is "path?rawQuery" (no "?" without a query), then "\nRange: <value>" when the request
 * had a Range header, then "\n" + body when it had a non-empty body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer {
	private final int requestedPort;
	private final File filesDir;
	private HttpServer server;
	private ExecutorService executor;
	private final List<String> requests = new ArrayList<>();
	private final List<String[]> messages = new ArrayList<>();
	private final Map<String, String> users = new HashMap<>();
	private final List<String> payFor = new ArrayList<>();
	private final AtomicInteger nextUid = new AtomicInteger(100001);
	private final AtomicInteger nextOrder = new AtomicInteger(1);
	private Long period;
	private String timeList;
	private boolean newVersion;

	public PlatformServer(int port, File filesDir) {
		this.requestedPort = port;
		this.filesDir = filesDir;
	}

	public static void main(String[] args) throws IOException {
		PlatformServer s = new PlatformServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		s.start();
		System.out.println(s.getPort());
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "PlatformServer"); t.setDaemon(true); return t; });
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public String getDomain() { return "localhost:" + getPort(); }

	public List<String> getRequests() {
		synchronized (requests) { return new ArrayList<>(requests); }
	}

	public String awaitRequest(String pathPrefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (requests) {
			while (true) {
				for (String r : requests) if (r.startsWith(pathPrefix)) return r;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				requests.wait(left);
			}
		}
	}

	public synchronized void addMessage(int mid, String title, String content) {
		messages.add(new String[] { String.valueOf(mid), title, content });
	}

	public synchronized void setSchedule(Long periodSeconds, String timeList) {
		this.period = periodSeconds;
		this.timeList = timeList;
	}

	public synchronized void setNewVersion(boolean on) { newVersion = on; }

	public synchronized void payNextOrder(String uid) { payFor.add(uid == null ? "" : uid); }

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String range = ex.getRequestHeaders().getFirst("Range");
			record(path + (query != null ? "?" + query : "") + (range != null ? "\nRange: " + range : "")
					+ (body.length() > 0 ? "\n" + body : ""));
			Map<String, String> q = parse(query);
			switch (path) {
			case "/statistics.php":
				need(ex, q, "action", "data"); break;
			case "/userfeedback.php":
				need(ex, q, "mobile", "fmsg"); break;
			case "/uninstallfeedback.php": answer(ex, 200, "ok"); break;
			case "/getmsg.php": answer(ex, 200, getmsg()); break;
			case "/genuser.php": answer(ex, 200, "<info uid=\"" + genuser(q.get("data")) + "\"/>"); break;
			case "/genorder.php": genorder(ex, q); break;
			case "/stub/message":
				addMessage(Integer.parseInt(q.get("mid")), q.get("title"), q.get("content")); answer(ex, 200, "ok"); break;
			case "/stub/schedule":
				setSchedule(q.containsKey("period") ? Long.valueOf(q.get("period")) : null, q.get("time"));
				answer(ex, 200, "ok"); break;
			case "/stub/newversion": setNewVersion("1".equals(q.get("on"))); answer(ex, 200, "ok"); break;
			case "/stub/pay": payNextOrder(q.get("uid")); answer(ex, 200, "ok"); break;
			default: serveFile(ex, path, range);
			}
		} catch (RuntimeException e) {
			answer(ex, 400, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void record(String r) {
		synchronized (requests) { requests.add(r); requests.notifyAll(); }
	}

	private synchronized String getmsg() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><msg");
		if (period != null) sb.append(" period=\"").append(period).append('"');
		if (timeList != null) sb.append(" time=\"").append(esc(timeList)).append('"');
		sb.append('>');
		if (newVersion) sb.append("<upinfo><info/></upinfo>");
		if (!messages.isEmpty()) {
			sb.append("<msglist>");
			for (String[] m : messages)
				sb.append("<mlist mid=\"").append(m[0]).append("\" mti=\"").append(esc(m[1]))
						.append("\" mcon=\"").append(esc(m[2])).append("\"/>");
			sb.append("</msglist>");
			messages.clear();
		}
		return sb.append("</msg>").toString();
	}

	private synchronized String genuser(String data) {
		if (data == null || data.length() == 0) return String.valueOf(nextUid.getAndIncrement());
		return users.computeIfAbsent(data, d -> String.valueOf(nextUid.getAndIncrement()));
	}

	private void genorder(HttpExchange ex, Map<String, String> q) throws IOException {
		String uid = q.get("uid");
		if (uid == null || uid.length() == 0 || uid.equals("null")) { answer(ex, 400, "no uid"); return; }
		boolean paid;
		synchronized (this) { paid = payFor.remove(uid) || payFor.remove(""); }
		answer(ex, paid ? 200 : 402, "<order oid=\"" + nextOrder.getAndIncrement() + "\" uid=\"" + esc(uid)
				+ "\" amt=\"" + esc(q.get("amt")) + "\" gid=\"" + esc(q.get("gid")) + "\" coin=\""
				+ esc(q.get("coin")) + "\" paid=\"" + (paid ? 1 : 0) + "\"/>");
	}

	private void serveFile(HttpExchange ex, String path, String range) throws IOException {
		File f = filesDir == null || path.contains("..") ? null : new File(filesDir, path);
		if (f == null || !f.isFile()) { answer(ex, 404, "not found"); return; }
		long len = f.length(), start = 0, end = len - 1;
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", 2);
			start = Long.parseLong(se[0].trim());
			if (se.length > 1 && se[1].trim().length() > 0) end = Math.min(end, Long.parseLong(se[1].trim()));
			if (start >= len || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				answer(ex, 416, "");
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		long count = end - start + 1;
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
		ex.sendResponseHeaders(code, head || count == 0 ? -1 : count);
		if (head) return;
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			int n;
			while (count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0) {
				out.write(buf, 0, n);
				count -= n;
			}
		}
	}

	private static void need(HttpExchange ex, Map<String, String> q, String a, String b) throws IOException {
		boolean ok = q.containsKey(a) && q.containsKey(b);
		answer(ex, ok ? 200 : 400, ok ? "ok" : "missing " + a + " or " + b);
	}

	private static void answer(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", text.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(b); }
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null) return m;
		for (String kv : s.split("&")) {
			if (kv.length() == 0) continue;
			int i = kv.indexOf('=');
			m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return m;
	}

	private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	private static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;");
	}
}
