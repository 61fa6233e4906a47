package com.weldevex.php.debug.core.communication;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.DebugUtils;
import com.weldevex.php.debug.core.IDebugConstants;
import com.weldevex.php.debug.core.debugger.AdvancedPHPDebugTarget;
import com.weldevex.php.debug.core.debugger.AdvancedRemoteDebugger;
import com.weldevex.php.debug.core.debugger.FileContentDebugHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.launching.DebugSessionIdGenerator;
import org.eclipse.php.internal.debug.core.launching.PHPProcess;
import org.eclipse.php.internal.debug.core.zend.communication.DebugConnection;
import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugSessionStartedNotification;
import org.weldevex.php.zendserver.deployment.debug.core.config.LaunchUtils;

/**
 * {@link DebugConnection} extension that is able to negotiate with Zend Server
 * and it's debugger.
 */
@SuppressWarnings("restriction")
public class AdvancedDebugConnection extends DebugConnection {

	/**
	 * Names given to the generated remote launch configuration, chosen by whether the session is a
	 * profile session.
	 */
	private static final String SERVER_DEBUG_NAME = "PHP Debug"; //$NON-NLS-1$
	private static final String SERVER_PROFILE_NAME = "PHP Profile"; //$NON-NLS-1$

	/**
	 * Constructor
	 * 
	 * @param socket
	 */
	public AdvancedDebugConnection(Socket socket) {
		super(socket);
	}

	@Override
	protected IDebugTarget createDebugTarget(DebugConnection connection,
			ILaunch launch, String url, int requestPort, PHPProcess process,
			boolean runWithDebug, boolean stopAtFirstLine, IProject project)
			throws CoreException {
		// Both factory overrides pass every argument through unchanged, so each session on this
		// connection gets an AdvancedPHPDebugTarget.
		return new AdvancedPHPDebugTarget(connection, launch, url, requestPort,
				process, runWithDebug, stopAtFirstLine, project);
	}

	@Override
	protected IDebugTarget createDebugTarget(DebugConnection connection,
			ILaunch launch, String phpExeString, String debugFileName,
			int requestPort, PHPProcess process, boolean runWithDebugInfo,
			boolean stopAtFirstLine, IProject project) throws CoreException {
		return new AdvancedPHPDebugTarget(connection, launch, phpExeString,
				debugFileName, requestPort, process, runWithDebugInfo,
				stopAtFirstLine, project);
	}

	@Override
	protected ILaunch fetchLaunch(SessionDescriptor sessionDescriptor)
			throws CoreException {
		// A query naming a file-content request is served at once as a short session and yields no
		// launch, so the caller receives null.
		String uri = sessionDescriptor.getStartedNotification().getQuery();
		String fileContentRequestFile = getFileContentRequestPath(uri);
		if (fileContentRequestFile != null) {
			hookFileContentSession(sessionDescriptor.getStartedNotification(),
					fileContentRequestFile, getLineNumber(uri));
			return null;
		}
		boolean isProfile = false;
		String additionalOptions = sessionDescriptor.getStartedNotification()
				.getOptions();
		if (additionalOptions != null) {
			// This is a plain substring test, so "start_profile=1" anywhere in the options turns
			// on profile mode.
			if (additionalOptions.indexOf("start_profile=1") > -1) { //$NON-NLS-1$
				isProfile = true;
			}
		}
		boolean isDebugOrProfileURL = isDebugOrProfileURL(uri);
		int sessionID = sessionDescriptor.getId();
		// A session that is not marked by isDebugURL= or isProfileURL= and that carries a positive
		// id no higher than the last generated one is refused. For example, id 5 with last
		// generated 7 returns null.
		if (!isDebugOrProfileURL) {
			if (sessionID > 0) {
				if (sessionID <= DebugSessionIdGenerator.getLastGenerated()) {
					if (PHPDebugPlugin.DEBUG) {
						DebugPlugin
								.logErrorMessage("Terminating a requested session.\nThe session id received is lower than the last generated."); //$NON-NLS-1$
					}
					return null;
				}
			}
		}
		ILaunchConfigurationType lcType = org.eclipse.debug.core.DebugPlugin
				.getDefault()
				.getLaunchManager()
				.getLaunchConfigurationType(
						"org.eclipse.php.debug.core.remotePHPLaunchConfigurationType"); //$NON-NLS-1$
		// Sets the perspective for the remote launch type before launching, so profile sessions
		// open the profile perspective and debug sessions open the debug perspective.
		if (!isProfile) {
			DebugUITools.setLaunchPerspective(lcType, ILaunchManager.DEBUG_MODE,
					"org.eclipse.debug.ui.DebugPerspective"); //$NON-NLS-1$
		} else {
			DebugUITools.setLaunchPerspective(lcType, "profile", //$NON-NLS-1$ 
					"com.weldevex.php.profile.ui.perspective"); //$NON-NLS-1$
		}

		ILaunchConfigurationWorkingCopy wc = lcType.newInstance(null,
				isProfile ? SERVER_PROFILE_NAME : SERVER_DEBUG_NAME);
		// Mark the configuration to run in a debug mode.
		wc.setAttribute("org.eclipse.php.debug.core.RunWithDebugInfo", true); //$NON-NLS-1$

		// Disable server file over-write.
		if (additionalOptions != null
				&& additionalOptions.indexOf("no_remote=1") > -1) //$NON-NLS-1$
			wc.setAttribute(IDebugConstants.DEBUGGING_USE_SERVER_FILES, true);

		String originalURL = getOriginalURL(additionalOptions);
		// If 'original_url' is not found, then check if an 'uri' exists.
		if (originalURL == null) {
			originalURL = sessionDescriptor.getStartedNotification().getUri();
		}
		wc.setAttribute("webServerDebugger", Boolean //$NON-NLS-1$
				.toString(true));
		wc.setAttribute("base_url", originalURL); //$NON-NLS-1$
		// The working copy is saved before buildAndLaunch, so the launch starts from the stored
		// attributes.
		wc.doSave();
		ILaunch launch = DebugUITools
				.buildAndLaunch(wc, isProfile ? ILaunchManager.PROFILE_MODE
						: ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		// A negative id gets a freshly generated one, while zero is kept as is; the mapping below
		// is what hookLaunch later looks up by id.
		if (sessionID < 0) {
			sessionID = DebugSessionIdGenerator.generateSessionID();
		}
		PHPSessionLaunchMapper.put(sessionID, launch);
		if (PHPDebugPlugin.DEBUG) {
			System.out
					.println("Added a remote launch mapping to session with ID: " //$NON-NLS-1$
							+ sessionID);
		}
		return launch;
	}

	/**
	 * The minimum accepted protocol depends on isSystem5. A lower server id makes the client
	 * switch to that minimum and return the result of setProtocol; for example, 2010000000 on a
	 * non-System5 setup triggers setProtocol(2012121702). Equal or higher ids are accepted as they
	 * are.
	 */
	@Override
	protected boolean verifyProtocolID(int serverProtocolID) {
		// check that server protocol is higher than the minimum.
		// if not, set client protocol to the minimum
		if (DebugUtils.isSystem5()) {
			if (serverProtocolID < 2006040906) {
				return setProtocol(2006040906);
			}
		} else {
			if (serverProtocolID < 2012121702) {
				return setProtocol(2012121702);
			}
		}
		return true;
	}

	@Override
	protected IProject getProject(ILaunchConfiguration configuration)
			throws CoreException {
		IProject project = super.getProject(configuration);
		if (project == null) {
			String originalURL = getURL(configuration);
			if (originalURL == null)
				return project;
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
					.getProjects();
			int maxLength = 0;
			IProject p = null;
			for (IProject project2 : projects) {
				String url = LaunchUtils.getURLFromPreferences(project2
						.getName());
				if (url == null)
					continue;
				if (originalURL.startsWith(url)) {
					int urlLength = url.length();
					if (maxLength < urlLength) {
						p = project2;
						maxLength = url.length();
					}
				}
			}
			project = p;
		}
		return project;
	}

	@Override
	protected boolean hookLaunch(SessionDescriptor sessionDescriptor)
			throws CoreException {
		// If the launch mapped to this session id was started for a different host or port, true
		// is returned without running the superclass hooking.
		ILaunch launch = PHPSessionLaunchMapper.get(sessionDescriptor.getId());
		if (launch != null) {
			if (isDifferentOriginalURL(sessionDescriptor, launch)) {
				return true;
			}
		}
		return super.hookLaunch(sessionDescriptor);
	}

	protected void hookError(Object cause) {

	}

	/**
	 * Serves a file-content request on this connection. It requires an active debugger and sets
	 * the protocol by system type, then fetches the content, treating null as empty. It hands the
	 * content to the requester registered for that name and line, or to an OpenRemoteFileRequestor
	 * if none is registered. The debug session is closed in every case, and failures are only
	 * logged.
	 */
	protected void hookFileContentSession(
			final DebugSessionStartedNotification notification,
			final String fileName, final int lineNumber) {
		try {
			FileContentDebugHandler handler = new FileContentDebugHandler(this);
			AdvancedRemoteDebugger debugger = (AdvancedRemoteDebugger) handler
					.getRemoteDebugger();
			if (!debugger.isActive()) {
				throw new IllegalStateException(
						"Could not read the content of the file. The debugger is not connected."); //$NON-NLS-1$
			}
			try {
				if (DebugUtils.isSystem5()) {
					debugger.setProtocol(2006040906);
				} else {
					debugger.setProtocol(2012121702);
				}
				String decodedFileName;
				try {
					// Decodes URL escapes, so "a%20b.php" becomes "a b.php"; the raw name is kept
					// if decoding is not supported.
					decodedFileName = URLDecoder.decode(fileName, "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					decodedFileName = fileName;
				}
				byte[] content = debugger.getFileContent(decodedFileName);
				if (content == null) {
					content = new byte[0];
				}
				IFileContentRequestor requester = FileContentRequestorsRegistry
						.getInstance().removeRequester(decodedFileName,
								lineNumber);
				if (requester == null) {
					// requester not found - file contents came not as a result
					// of getFileContent() request,
					// but of some other debugger's action, i.e. uncaught error
					requester = new OpenRemoteFileRequestor(notification);
				}
				requester.fileContentReceived(content, decodedFileName,
						lineNumber);
			} finally {
				debugger.closeDebugSession();
			}
		} catch (Exception e) {
			DebugPlugin.log(e);
		}
	}

	protected String getURL(ILaunchConfiguration configuration)
			throws CoreException {
		// Prefers "base_url" and falls back to "uriginalURL"; both default to an empty string, so
		// a configuration lacking both yields "".
		String url = configuration.getAttribute("base_url", //$NON-NLS-1$
				""); //$NON-NLS-1$
		if (url.isEmpty()) {
			url = configuration.getAttribute(
					"uriginalURL", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return url;
	}

	private boolean isDebugOrProfileURL(String uri) {
		// Plain substring tests for the markers that flag an explicit debug or profile request.
		if (uri.indexOf("isDebugURL=") > -1 //$NON-NLS-1$
				|| uri.indexOf("isProfileURL=") > -1 //$NON-NLS-1$
		) {
			return true;
		}
		return false;
	}

	private boolean isDifferentOriginalURL(
			SessionDescriptor sessionDescriptor, ILaunch launch) {
		try {
			String originalURL = launch
					.getAttribute("uriginalURL"); //$NON-NLS-1$
			if (originalURL == null) {
				return false;
			}
			URL launchUrl = new URL(originalURL);
			String incomingUrl = getOriginalURL(sessionDescriptor
					.getStartedNotification().getOptions());
			URL currentUrl = incomingUrl == null ? null : new URL(incomingUrl);
			if (currentUrl != null
					&& launchUrl != null
					&& !(currentUrl.getHost().equals(launchUrl.getHost()) && currentUrl
							.getPort() == launchUrl.getPort())) {
				return true;
			}
			return false;
		} catch (MalformedURLException e) {
			PHPDebugPlugin.log(e);
			return false;
		}
	}

}
