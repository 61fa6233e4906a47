// Stand-in for the PHP debugger's connection to one engine session.
package org.eclipse.php.internal.debug.core.zend.communication;

import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.debug.core.*;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.php.debug.core.debugger.handlers.*;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.launching.PHPProcess;
import org.eclipse.php.internal.debug.core.zend.debugger.*;
import org.eclipse.php.internal.debug.core.zend.debugger.handlers.StartProcessFileNotificationHandler;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.*;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

// The reader queues every frame that is no response; this Runnable, the dispatcher, handles them in
// order and reads each one's type with getMessageType only when its turn comes.
public class DebugConnectionThread extends DebugMessage.Channel implements Runnable {
	protected PHPDebugTarget debugTarget;
	private volatile int protocolID;
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
	private final Map<Short, IDebugMessageHandler> handlers = new HashMap<>();

	public DebugConnectionThread(Socket socket) {
		this.socket = socket;
		spawn(this::read, "Debug connection reader");
		spawn(this, "Debug connection dispatcher");
	}

	protected void received(byte[] payload) { queue.add(payload); }

	/** The dispatcher stops after the frames queued so far. */
	public void closeConnection() {
		super.closeConnection();
		queue.add(new byte[0]);
	}

	public void run() {
		try {
			for (byte[] p; (p = queue.take()).length > 0;) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
				short type = getMessageType(in);
				try {
					if (!handle(type, DebugMessage.read(in, type)))
						break;
				} catch (Exception e) {
					PHPDebugPlugin.log(e);
					if (type == DebugMessage.SESSION_STARTED)
						break;
				}
			}
		} catch (InterruptedException | IOException e) {
		}
		super.closeConnection();
		if (debugTarget != null)
			debugTarget.terminate();
	}

	/** False ends the session. */
	private boolean handle(short type, DebugMessage m) throws CoreException {
		switch (type) {
		case DebugMessage.SESSION_STARTED:
			DebugSessionStartedNotification n = (DebugSessionStartedNotification) m;
			protocolID = n.getProtocolId();
			if (!verifyProtocolID(protocolID))
				return false;
			if (hookDebugSession(n))
				return true;
			handleHookError(n);
			return false;
		case DebugMessage.SESSION_CLOSED:
			return false;
		case DebugMessage.SUSPENDED:
			debugTarget.suspended(m.getString(0), m.getInt(1));
			return true;
		case DebugMessage.PARSE_ERROR:
			debugTarget.getDebugHandler().parsingErrorOccured(new DebugError(m.getInt(2), m.getString(0), m.getInt(1), m.getString(3)));
			return true;
		case DebugMessage.SCRIPT_ENDED:
			try {
				if (debugTarget != null)
					debugTarget.getDebugHandler().handleScriptEnded();
			} finally {
				sendNotification(m.response(0));
			}
			return true;
		}
		// Others go to their registered handler (with or without a target; 1021 has none), a request
		// gets the handler's response or a plain one.
		IDebugMessageHandler h = type == DebugMessage.START_PROCESS_FILE_NO_TARGET ? null : handler(type);
		DebugMessage r = null;
		try {
			if (h != null) {
				h.handle(m, debugTarget);
				if (h instanceof IDebugRequestHandler rh)
					r = (DebugMessage) rh.getResponseMessage();
			}
		} finally {
			short rt = DebugMessage.responseType(type);
			if (rt != 0) {
				if (r == null)
					r = m.response(h != null || rt == DebugMessage.CONTINUE ? 0 : -1);
				r.fields[0] = m.getID();
				sendNotification(r);
			}
		}
		return true;
	}

	/** A new handler per connection and type, from the debugMessagesRegistry extension point. */
	private IDebugMessageHandler handler(short type) {
		return handlers.computeIfAbsent(type, t -> {
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.php.debug.core.debugMessagesRegistry"))
				if (String.valueOf(t).equals(e.getAttribute("id")))
					try {
						return (IDebugMessageHandler) e.createExecutableExtension("handler");
					} catch (CoreException x) {
						PHPDebugPlugin.log(x);
					}
			return t == DebugMessage.START_PROCESS_FILE ? new StartProcessFileNotificationHandler() : null;
		});
	}

	protected short getMessageType(DataInputStream in) throws IOException { return in.readShort(); }
	protected boolean verifyProtocolID(int protocolID) { return true; }
	protected boolean handleHookError(Object postData) { return false; }
	public int getProtocolID() { return protocolID; }

	/** True when the engine accepted the protocol. */
	public boolean setProtocol(int protocolID) {
		DebugMessage r = sendRequest(new DebugMessage(DebugMessage.SET_PROTOCOL, 0, protocolID));
		if (r == null || r.getStatus() != 0)
			return false;
		this.protocolID = r.getInt(2);
		return this.protocolID == protocolID;
	}

	/** Hooks the session to the launch mapped to its debug_session_id. */
	protected boolean hookDebugSession(DebugSessionStartedNotification n) throws CoreException {
		int id = getSessionID(n.getQuery());
		ILaunch launch = PHPSessionLaunchMapper.get(id != 0 ? id : getSessionID(n.getOptions()));
		if (launch == null)
			return false;
		if (Boolean.parseBoolean(launch.getAttribute("executable_launch")))
			hookPHPExeDebug(launch, n);
		else
			hookServerDebug(launch, n);
		return debugTarget != null;
	}

	protected int getSessionID(String queryOrOptions) {
		Matcher m = Pattern.compile("(?:^|[?&])debug_session_id=(-?\\d+)").matcher(queryOrOptions == null ? "" : queryOrOptions);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private int port(ILaunch launch) {
		String p = launch.getAttribute("port");
		return p != null ? Integer.parseInt(p) : PHPDebugPlugin.getDebugPort(DebuggerCommunicationDaemon.DEBUGGER_ID);
	}

	protected void hookServerDebug(ILaunch launch, DebugSessionStartedNotification n) throws CoreException {
		ILaunchConfiguration c = launch.getLaunchConfiguration();
		String url = c.getAttribute("base_url", n.getUri());
		PHPProcess p = new PHPProcess(launch, url);
		start(launch, p, createDebugTraget(this, launch, url, port(launch), p, true, false, getProject(c)), n);
	}

	protected void hookPHPExeDebug(ILaunch launch, DebugSessionStartedNotification n) throws CoreException {
		ILaunchConfiguration c = launch.getLaunchConfiguration();
		String exe = c.getAttribute("ATTR_LOCATION", "php");
		PHPProcess p = new PHPProcess(launch, exe);
		start(launch, p, createDebugTarget(this, launch, exe, c.getAttribute("ATTR_FILE", n.getFileName()),
				ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString(), port(launch), p, true, false, getProject(c)), n);
	}

	private void start(ILaunch launch, PHPProcess p, IDebugTarget t, DebugSessionStartedNotification n) throws CoreException {
		debugTarget = (PHPDebugTarget) t;
		launch.addProcess(p);
		launch.addDebugTarget(t);
		debugTarget.sessionStarted(n);
	}

	protected IDebugTarget createDebugTraget(DebugConnectionThread t, ILaunch launch, String url, int port, PHPProcess p, boolean debug,
			boolean stop, IProject project) throws CoreException {
		return new PHPDebugTarget(t, launch, url, port, p, debug, stop, project);
	}

	protected IDebugTarget createDebugTarget(DebugConnectionThread t, ILaunch launch, String phpExe, String file, String workspaceRoot,
			int port, PHPProcess p, boolean debug, boolean stop, IProject project) throws CoreException {
		return new PHPDebugTarget(t, launch, phpExe, file, port, p, debug, stop, project);
	}

	/** The existing project named by the configuration's PHP_Project path ("/name"), else null. */
	protected IProject getProject(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute("org.eclipse.php.debug.core.PHP_Project", "").replaceFirst("^/", "");
		IProject p = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return p != null && p.exists() ? p : null;
	}
}
