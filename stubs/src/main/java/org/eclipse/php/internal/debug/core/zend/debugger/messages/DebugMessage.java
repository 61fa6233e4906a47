// Stand-in for the PHP debugger's messages: one generic message and the wire protocol's table.
package org.eclipse.php.internal.debug.core.zend.debugger.messages;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.php.debug.core.debugger.messages.IDebugResponseMessage;

// Frame: int length, short type, the fields of its schema (i int, s string, b bytes, a int[], c: int n,
// then n times s and a). A request's field 0 is its id; its response (1003 for 1002/1021, else type + 1000)
// has that id, a status, then its fields.
public class DebugMessage implements IDebugResponseMessage {
	public static final short START_PROCESS_FILE = 1002, CONTINUE = 1003, START_PROCESS_FILE_NO_TARGET = 1021,
			SUSPENDED = 2002, SESSION_STARTED = 2005, PARSE_ERROR = 2006, SESSION_CLOSED = 2007,
			SET_PROTOCOL = 10000, GET_FILE_CONTENT = 10001, FILE_CONTENT_REQUEST = 10002, CAN_DO = 10003,
			CODE_COVERAGE = 10004, ADD_BREAKPOINT = 10005, RESUME = 10006, SCRIPT_ENDED = 10007,
			CLOSE_SESSION = 10008;

	private final short type;
	public final Object[] fields;

	public DebugMessage(short type, Object... fields) {
		this.type = type;
		this.fields = fields;
	}

	private static String schema(short type) {
		return switch (type) {
		case SESSION_STARTED -> "issss";
		case START_PROCESS_FILE, START_PROCESS_FILE_NO_TARGET, GET_FILE_CONTENT -> "is";
		case SUSPENDED -> "si";
		case PARSE_ERROR -> "siis";
		case FILE_CONTENT_REQUEST -> "isii";
		case ADD_BREAKPOINT -> "isiii";
		case CODE_COVERAGE, RESUME, SCRIPT_ENDED, CLOSE_SESSION -> "i";
		case CONTINUE, SET_PROTOCOL, CAN_DO, CAN_DO + 1000, RESUME + 1000, SCRIPT_ENDED + 1000, CLOSE_SESSION + 1000 -> "ii";
		case SET_PROTOCOL + 1000, ADD_BREAKPOINT + 1000 -> "iii";
		case GET_FILE_CONTENT + 1000, FILE_CONTENT_REQUEST + 1000 -> "iib";
		case CODE_COVERAGE + 1000 -> "iic";
		default -> "";
		};
	}

	/** 0 for no request. */
	public static short responseType(short type) {
		return type == START_PROCESS_FILE || type == START_PROCESS_FILE_NO_TARGET ? CONTINUE
				: type >= 10000 && type < 11000 ? (short) (type + 1000) : 0;
	}

	public static boolean isResponse(short type) { return type == CONTINUE || type >= 11000; }
	public short getType() { return type; }
	public Object get(int i) { return i < fields.length ? fields[i] : null; }
	public int getInt(int i) { return get(i) == null ? 0 : ((Number) get(i)).intValue(); }
	public String getString(int i) { return (String) get(i); }
	public byte[] getBytes(int i) { return (byte[]) get(i); }
	public int[] getInts(int i) { return (int[]) get(i); }
	public int getID() { return getInt(0); }
	public int getStatus() { return getInt(1); }

	/** This request's response. */
	public DebugMessage response(int status, Object... more) {
		Object[] f = new Object[more.length + 2];
		f[0] = getID();
		f[1] = status;
		System.arraycopy(more, 0, f, 2, more.length);
		return new DebugMessage(responseType(type), f);
	}

	public static DebugMessage parse(byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		return read(in, in.readShort());
	}

	public static DebugMessage read(DataInputStream in, short type) throws IOException {
		List<Object> f = new ArrayList<>();
		String sc = schema(type);
		for (int k = 0; k < sc.length(); k++) {
			char c = sc.charAt(k);
			f.add(c == 'i' || c == 'c' ? in.readInt() : c == 's' ? str(bytes(in)) : c == 'b' ? bytes(in) : ints(in));
			if (c == 'c')
				sc += "sa".repeat((Integer) f.get(k));
		}
		return type == SESSION_STARTED ? new DebugSessionStartedNotification(f.toArray()) : new DebugMessage(type, f.toArray());
	}

	private static int[] ints(DataInputStream in) throws IOException {
		int[] a = new int[in.readInt()];
		for (int k = 0; k < a.length; k++)
			a[k] = in.readInt();
		return a;
	}

	private static String str(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static byte[] bytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		return n < 0 ? null : in.readNBytes(n);
	}

	private static void bytes(DataOutputStream d, Object o) throws IOException {
		byte[] b = o instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) o;
		d.writeInt(b == null ? -1 : b.length);
		if (b != null)
			d.write(b);
	}

	/** Writes the whole frame; missing fields as 0 or null. */
	public void write(DataOutputStream out) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(type);
		String sc = schema(type);
		for (int k = 0; k < sc.length(); k++) {
			char c = sc.charAt(k);
			if (c == 'i' || c == 'c')
				d.writeInt(getInt(k));
			else if (c == 'a') {
				d.writeInt(getInts(k).length);
				for (int x : getInts(k))
					d.writeInt(x);
			} else
				bytes(d, get(k));
			if (c == 'c')
				sc += "sa".repeat(getInt(k));
		}
		synchronized (out) {
			out.writeInt(b.size());
			b.writeTo(out);
			out.flush();
		}
	}

	/** One end of a connection: its reader hands each response to the request waiting for its id. */
	public abstract static class Channel {
		protected Socket socket;
		private final Map<Integer, CompletableFuture<DebugMessage>> pending = new ConcurrentHashMap<>();
		private final AtomicInteger ids = new AtomicInteger();
		private DataOutputStream out;
		private volatile boolean connected = true;

		/** A frame that is no response: its type and fields. */
		protected abstract void received(byte[] payload) throws IOException;

		protected static void spawn(Runnable r, String name) {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			t.start();
		}

		protected void read() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					byte[] p = new byte[in.readInt()];
					in.readFully(p);
					if (!isResponse((short) (p[0] << 8 | p[1] & 0xff)))
						received(p);
					else {
						DebugMessage m = parse(p);
						CompletableFuture<DebugMessage> f = pending.remove(m.getID());
						if (f != null)
							f.complete(m);
					}
				}
			} catch (IOException e) {
			}
			closeConnection();
		}

		private synchronized DataOutputStream out() throws IOException {
			if (out == null)
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			return out;
		}

		/** Sends the request with a new id; its response, null when closed or unanswered. */
		public DebugMessage sendRequest(DebugMessage request) {
			int id = ids.incrementAndGet();
			request.fields[0] = id;
			CompletableFuture<DebugMessage> f = new CompletableFuture<>();
			pending.put(id, f);
			try {
				if (!connected)
					return null;
				request.write(out());
				return f.get(60, TimeUnit.SECONDS);
			} catch (Exception e) {
				return null;
			} finally {
				pending.remove(id);
			}
		}

		public void sendNotification(DebugMessage message) {
			try {
				message.write(out());
			} catch (IOException e) {
				closeConnection();
			}
		}

		public boolean isConnected() { return connected; }

		public void closeConnection() {
			connected = false;
			try {
				socket.close();
			} catch (IOException e) {
			}
			pending.values().forEach(f -> f.complete(null));
		}
	}
}
