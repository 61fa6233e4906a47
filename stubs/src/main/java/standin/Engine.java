// Stand-in for a PHP debugger engine, the IDE's peer.
package standin;

import static org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.zip.CRC32;

import javax.net.ssl.*;

import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugMessage;

// Runs a file plainly: reports its start, reads its text (document root or IDE), reports unbalanced
// braces as parse error 4, stops at breakpoints, covers code lines. Its reader answers the IDE meanwhile.
public class Engine extends DebugMessage.Channel {
	public static final int MAX_PROTOCOL = 2014000000;
	public int protocol = Integer.getInteger("engine.protocol", 2012121701);
	public String capabilities = System.getProperty("engine.capabilities", "1");
	public volatile int contentStatus; // of the IDE's answer to its last file content request
	private final String hosts, query, options;
	private final int port;
	private final boolean ssl;
	private final File root;
	private final List<DebugMessage> breakpoints = new CopyOnWriteArrayList<>();
	private final Map<String, Set<Integer>> coverage = new ConcurrentHashMap<>();
	private final AtomicInteger breakpointIds = new AtomicInteger();
	private final Semaphore resumed = new Semaphore(0);

	public Engine(String hosts, int port, boolean ssl, String query, String options, File documentRoot) {
		this.hosts = hosts;
		this.port = port;
		this.ssl = ssl;
		this.query = query == null ? "" : query;
		this.options = options;
		this.root = documentRoot;
	}

	/** Args: host(s) port query options documentRoot file [uri], and -ssl anywhere. */
	public static void main(String[] args) throws IOException {
		List<String> a = new ArrayList<>(Arrays.asList(args));
		boolean ssl = a.remove("-ssl");
		new Engine(a.get(0), Integer.parseInt(a.get(1)), ssl, a.get(2), a.get(3), new File(a.get(4))).run(a.get(5), a.size() > 6 ? a.get(6) : a.get(5));
	}

	/** One debug session for the file, connecting to the first host that answers. */
	public void run(String fileName, String uri) throws IOException {
		socket = connect();
		spawn(this::read, "Engine reader");
		try {
			sendNotification(new DebugMessage(SESSION_STARTED, protocol, fileName, uri, query, options));
			if (sendRequest(new DebugMessage(START_PROCESS_FILE, 0, fileName)) == null)
				return;
			String file = fileName, debug = param("debug_file");
			if (debug != null && !debug.equals(fileName) && sendRequest(new DebugMessage(START_PROCESS_FILE, 0, file = debug)) == null)
				return;
			execute(file);
			sendRequest(new DebugMessage(SCRIPT_ENDED, 0));
			sendNotification(new DebugMessage(SESSION_CLOSED));
		} finally {
			closeConnection();
		}
	}

	private Socket connect() throws IOException {
		IOException failure = new ConnectException("No debug host answers: " + hosts);
		for (String h : hosts.split(",")) {
			try {
				Socket s = ssl ? SSLSocketFactory.getDefault().createSocket() : new Socket();
				s.connect(new InetSocketAddress(h.trim(), port), 5000);
				if (s instanceof SSLSocket ss) {
					ss.setSoTimeout(10000); // a listener without SSL never answers the handshake
					ss.startHandshake();
					ss.setSoTimeout(0);
				}
				return s;
			} catch (IOException e) {
				failure = e;
			}
		}
		throw failure;
	}

	private String param(String name) {
		Matcher m = Pattern.compile("(?:^|[?&])" + name + "=([^&]*)").matcher(query);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	/** Answers a request of the IDE. */
	protected void received(byte[] payload) throws IOException {
		DebugMessage m = DebugMessage.parse(payload);
		switch (m.getType()) {
		case SET_PROTOCOL -> {
			boolean ok = m.getInt(1) <= MAX_PROTOCOL;
			if (ok)
				protocol = m.getInt(1);
			sendNotification(m.response(ok ? 0 : -1, protocol));
		}
		case GET_FILE_CONTENT -> {
			File f = resolve(m.getString(1));
			sendNotification(f.isFile() ? m.response(0, Files.readAllBytes(f.toPath())) : m.response(-1));
		}
		case CAN_DO -> sendNotification(m.response(("," + capabilities + ",").contains("," + m.getInt(1) + ",") ? 1 : 0));
		case CODE_COVERAGE -> {
			List<Object> f = new ArrayList<>(List.of(coverage.size()));
			coverage.forEach((file, lines) -> {
				f.add(file);
				f.add(lines.stream().mapToInt(i -> i).toArray());
			});
			sendNotification(m.response(0, f.toArray()));
		}
		case ADD_BREAKPOINT -> {
			breakpoints.add(m);
			sendNotification(m.response(0, breakpointIds.incrementAndGet()));
		}
		case RESUME -> {
			sendNotification(m.response(0));
			resumed.release();
		}
		case CLOSE_SESSION -> {
			sendNotification(m.response(0));
			closeConnection();
		}
		default -> {
		}
		}
	}

	public void closeConnection() {
		super.closeConnection();
		resumed.release();
	}

	private File resolve(String name) {
		File f = new File(name);
		return f.isAbsolute() && f.exists() ? f : new File(root, name);
	}

	private void execute(String file) throws IOException {
		File f = resolve(file);
		byte[] own = f.isFile() ? Files.readAllBytes(f.toPath()) : null, text = own;
		boolean underRoot = own != null && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		if (!underRoot || "1".equals(param("use_remote"))) {
			CRC32 crc = new CRC32();
			crc.update(own == null ? new byte[0] : own); // 0 for none
			DebugMessage r = sendRequest(new DebugMessage(FILE_CONTENT_REQUEST, 0, file, own == null ? -1 : own.length, (int) crc.getValue()));
			contentStatus = r == null ? -1 : r.getStatus();
			if (r != null && r.getStatus() == 0 && r.getBytes(2) != null)
				text = r.getBytes(2); // 302: its own copy is current
		}
		if (text == null)
			return;
		String[] lines = new String(text, StandardCharsets.UTF_8).split("\r?\n", -1);
		int depth = 0, error = 0;
		for (int i = 0; i < lines.length && error == 0; i++)
			for (char c : lines[i].toCharArray())
				if ((c == '{' ? ++depth : c == '}' ? --depth : depth) < 0)
					error = i + 1;
		if (error > 0 || depth > 0) {
			sendNotification(new DebugMessage(PARSE_ERROR, file, error > 0 ? error : lines.length, 4,
					error > 0 ? "syntax error, unexpected '}'" : "syntax error, unexpected end of file"));
			return;
		}
		// Lines are visited in order with no control flow, so a breakpoint in a function that is
		// never called, or in a branch not taken, still suspends, while PHP stops only on lines it
		// executes.
		for (int i = 1; i <= lines.length && isConnected(); i++) {
			if (hit(file, i)) {
				resumed.drainPermits();
				sendNotification(new DebugMessage(SUSPENDED, file, i));
				try {
					resumed.tryAcquire(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			if (isCode(lines[i - 1]))
				coverage.computeIfAbsent(file, k -> new ConcurrentSkipListSet<>()).add(i);
		}
	}

	/** A breakpoint for this file at the line (-1: the first line); one with lifetime 1 goes after it hits. */
	private boolean hit(String file, int line) {
		for (DebugMessage b : breakpoints) {
			String a = norm(file), bf = norm(b.getString(1));
			if ((b.getInt(2) == line || b.getInt(2) == -1 && line == 1) && (a.endsWith(bf) || bf.endsWith(a))) {
				if (b.getInt(4) == 1)
					breakpoints.remove(b);
				return true;
			}
		}
		return false;
	}

	private static String norm(String path) {
		return "/" + path.replace('\\', '/').replaceFirst("^/+", "");
	}

	private static boolean isCode(String line) {
		// PHP's own coverage records executed lines instead; here a line counts when anything but
		// PHP tags, braces and whitespace remains and it does not start with //, # or a comment
		// star, so text inside a block comment without a leading star counts.
		String s = line.replace("<?php", "").replace("?>", "").replaceAll("[{}\\s]", "");
		return !s.isEmpty() && !s.matches("(//|#|/?\\*).*");
	}
}
