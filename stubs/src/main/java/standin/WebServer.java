// Stand-in peer: a web server with the PHP debugger engine, and the server end of a debug tunnel.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WebServer implements Runnable {
	public static final String TUNNEL_PATH = "/debugTunnel";
	private final ServerSocket server;
	private final File root;
	private final String auth;
	private final List<Socket> tunnels = new CopyOnWriteArrayList<>();

	// A null user: the tunnel end asks for no authentication.
	public WebServer(int port, File root, String user, String password) throws IOException {
		server = new ServerSocket(port);
		this.root = root;
		auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
	}

	// java standin.WebServer <port> <documentRoot> [<user> <password>]
	public static void main(String[] a) throws IOException {
		WebServer w = new WebServer(Integer.parseInt(a[0]), new File(a[1]), a.length > 3 ? a[2] : null, a.length > 3 ? a[3] : null);
		System.out.println("web server on port " + w.getPort());
		w.run();
	}

	public WebServer start() {
		daemon(this);
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	// Drops the open tunnel connections, as a network failure would.
	public void dropTunnels() throws IOException {
		for (Socket t : tunnels) {
			t.close();
		}
	}

	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				daemon(() -> handle(s));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void handle(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String target = line(in).split(" ")[1];
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = line(in)).isEmpty();) {
				int i = h.indexOf(':');
				headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
			}
			int qi = target.indexOf('?');
			String path = URLDecoder.decode(qi < 0 ? target : target.substring(0, qi), UTF_8);
			String query = qi < 0 ? "" : target.substring(qi + 1);
			Map<String, String> q = new HashMap<>();
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
			}
			if (path.equals(TUNNEL_PATH)) {
				if (auth == null || auth.equals(headers.get("authorization"))) {
					tunnels.add(s);
					tunnel(s, q);
					tunnels.remove(s);
				} else {
					answer(out, "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"tunnel\"", new byte[0]);
				}
				return;
			}
			boolean debug = "1".equals(q.get("start_debug"));
			if (debug) {
				// The engine gets the query and, as its options, the request's parameters and cookies ("&a=1&b=2").
				StringBuilder options = new StringBuilder();
				q.forEach((k, v) -> options.append('&').append(k).append('=').append(v));
				String cookie = headers.get("cookie");
				if (cookie != null) {
					options.append('&').append(String.join("&", cookie.split(";\\s*")));
				}
				new Engine(q.get("debug_host"), Integer.parseInt(q.get("debug_port")), "1".equals(q.get("use_ssl")), query,
						options.toString(), root).run(path, "http://" + headers.get("host") + path);
			}
			File f = new File(root, path);
			answer(out, f.isFile() || debug ? "200 OK" : "404 Not Found", f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	private static void answer(OutputStream out, String status, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// Answers "PORT: n", then relays between debugger connections on port n (one at a time) and this
	// socket, in frames of a 4-byte length and the bytes; a 0 frame ends a debugger connection.
	private static void tunnel(Socket t, Map<String, String> q) throws IOException {
		DataInputStream tin = new DataInputStream(t.getInputStream());
		DataOutputStream tout = new DataOutputStream(t.getOutputStream());
		AtomicReference<Socket> engine = new AtomicReference<>();
		AtomicBoolean answered = new AtomicBoolean(); // the IDE wrote to this connection: its 0 closes it (other 0s answer ours)
		try (ServerSocket ls = new ServerSocket(Integer.parseInt(q.getOrDefault("port", "0")))) {
			tout.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\nPORT: " + ls.getLocalPort() + "\r\n").getBytes(ISO_8859_1));
			tout.flush();
			daemon(() -> {
				while (!ls.isClosed()) {
					try (Socket e = ls.accept()) {
						answered.set(false);
						engine.set(e);
						byte[] b = new byte[8192];
						for (int n; (n = e.getInputStream().read(b)) > 0;) {
							tout.writeInt(n);
							tout.write(b, 0, n);
							tout.flush();
						}
					} catch (IOException x) {
						// closed by the IDE, or the tunnel ended
					}
					engine.set(null);
					try {
						tout.writeInt(0);
						tout.flush();
					} catch (IOException x) {
						return;
					}
				}
			});
			while (true) {
				byte[] b = new byte[tin.readInt()];
				tin.readFully(b);
				Socket e = engine.get();
				try {
					if (b.length > 0 && e != null) {
						e.getOutputStream().write(b);
						answered.set(true);
					} else if (b.length == 0 && answered.get() && e != null) {
						e.close();
					}
				} catch (IOException x) {
					// the debugger went away; its 0 frame follows
				}
			}
		} catch (IOException e) {
			// the tunnel ended
		} finally {
			Socket e = engine.get();
			if (e != null) {
				e.close();
			}
		}
	}
}
