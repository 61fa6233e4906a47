package com.weldevex.php.debug.core.communication;

import com.weldevex.php.debug.core.DebugUtils;
import com.weldevex.php.debug.core.IDebugConstants;
import com.weldevex.php.debug.core.debugger.AdvancedPHPDebugTarget;
import com.weldevex.php.debug.core.debugger.AdvancedRemoteDebugger;
import com.weldevex.php.debug.core.debugger.FileContentDebugHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.actions.LaunchAction;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.launching.DebugSessionIdGenerator;
import org.eclipse.php.internal.debug.core.launching.PHPProcess;
import org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread;
import org.eclipse.php.internal.debug.core.zend.communication.IFileContentRequestor;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPSessionLaunchMapper;
import org.eclipse.php.internal.debug.core.zend.debugger.messages.DebugSessionStartedNotification;
import org.eclipse.php.internal.ui.util.PerspectiveManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.weldevex.php.zendserver.deployment.debug.core.config.LaunchUtils;

@SuppressWarnings("restriction")
public class AdvancedDebugConnectionThread extends	DebugConnectionThread {

	private static final String COM_ZEND_PHP_PROFILE_UI_PERSPECTIVE = "com.weldevex.php.profile.ui.perspective"; //$NON-NLS-1$
	private static final String REMOTE_LAUNCH_TYPE_ID = "com.weldevex.php.debug.core.remoteLaunchConfigurationType"; //$NON-NLS-1$
	private static final String DEBUG_PERSPECTIVE = "org.eclipse.debug.ui.DebugPerspective"; //$NON-NLS-1$
	private static final String SERVER_DEBUG_NAME = "PHP Debug"; //$NON-NLS-1$
	private static final String SERVER_PROFILE_NAME = "PHP Profile"; //$NON-NLS-1$
	private static final String PROFILE_OPTION = "start_profile=1"; //$NON-NLS-1$

	private LaunchAddedListener launchAddedListener = new LaunchAddedListener();
	// No initializer: the host starts the connection's threads in its constructor, before this class's
	// field initializers run, so one would overwrite a result already set.
	private boolean hookFlag;
	
	public AdvancedDebugConnectionThread(Socket socket) {
		super(socket);
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this.launchAddedListener);
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.php.internal.debug.core.zend.communication.DebugConnectionThread#getMessageType(java.io.DataInputStream)
	 */
	protected short getMessageType(DataInputStream in) throws IOException {
		short messageType = super.getMessageType(in);
		if (debugTarget == null && messageType == 1002) {
			// without a debug target, message type 1002 is handled as 1021
			messageType = 1021;
			if (PHPDebugPlugin.DEBUG) {
				System.out.println("*** replaced message type from 1002 to 1021 ***"); //$NON-NLS-1$
			}
		}
		return messageType;
	}

	protected IDebugTarget createDebugTraget(DebugConnectionThread thread,
			ILaunch launch, String url, int requestPort, PHPProcess process,
			boolean runWithDebugInfo, boolean breakOnFirstLinePref,
			IProject p) throws CoreException {
		return new AdvancedPHPDebugTarget(thread, launch, url, requestPort,
				process, runWithDebugInfo, breakOnFirstLinePref, p);
	}

	protected IDebugTarget createDebugTarget(DebugConnectionThread thread,
			ILaunch launch, String phpExeString, String debugFileName,
			 String workspaceRootPath, int requestPort,
			PHPProcess process, boolean runWithDebugInfo,
			boolean breakOnFirstLinePref, IProject project) throws CoreException {
		return new AdvancedPHPDebugTarget(thread, launch, phpExeString,
				debugFileName, requestPort, process, runWithDebugInfo,
				breakOnFirstLinePref, project);
	}
	
	/* 
	 * Hooks the debug session. Obtains the launch of the remote server and maps it to a session id.
	 */
	public boolean hookDebugSession(final DebugSessionStartedNotification debugSessionStartedNotification) throws CoreException {
		final String query = debugSessionStartedNotification.getQuery();
		final String fileContentRequestFile = this.getFileContentRequestPath(query);
		if (fileContentRequestFile != null) {
			this.hookFileContentSession(fileContentRequestFile, getLineNumber(query));
			return true;
		}
		this.hookFlag = false;
		if (super.hookDebugSession(debugSessionStartedNotification)) {
			return true;
		}
		boolean isProfile = false;
		String options = debugSessionStartedNotification.getOptions();
		if (options != null) {
			if (options.indexOf(PROFILE_OPTION) > -1) {
				isProfile = true;
			}
		}
		boolean isDebugOrProfileURL = isDebugOrProfileURL(query);
		int debugSessionID = this.getSessionID(query);
		if (debugSessionID == 0) {
			debugSessionID = this.getSessionID(debugSessionStartedNotification.getOptions());
		}

		if (!isDebugOrProfileURL && debugSessionID > 0 && debugSessionID <= DebugSessionIdGenerator.getLastGenerated()) {
			if (PHPDebugPlugin.DEBUG) {
				com.weldevex.php.debug.core.DebugPlugin.logErrorMessage("Terminating a requested session.\nThe session id recieved is lower than the last generated."); //$NON-NLS-1$
			}
			return false;
		}
		// we now try to hook a launch configuration to the debug session since this may be a remote server debugging session
		final ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		final ILaunchConfigurationType lcType = lm.getLaunchConfigurationType(REMOTE_LAUNCH_TYPE_ID);
		final ILaunchConfigurationWorkingCopy wc = lcType.newInstance(null, isProfile ? SERVER_PROFILE_NAME : SERVER_DEBUG_NAME);

		// The UI part of the hooking process runs in the GUI thread using syncExec;
		// once the launch has been added it is hooked to the session
		
		// 1. Setup the launch configuration
		String launchPerspective=null;
		if (isProfile==false){
			launchPerspective = DebugUITools.getLaunchPerspective(lcType, ILaunchManager.DEBUG_MODE);
			if (launchPerspective == null) {
				DebugUITools.setLaunchPerspective(lcType, ILaunchManager.DEBUG_MODE, DEBUG_PERSPECTIVE);
			}			
		}
		else{
			launchPerspective = DebugUITools.getLaunchPerspective(lcType, ILaunchManager.PROFILE_MODE);
			DebugUITools.setLaunchPerspective(lcType, ILaunchManager.PROFILE_MODE, COM_ZEND_PHP_PROFILE_UI_PERSPECTIVE);
		}

		wc.setAttribute("org.eclipse.php.debug.core.RunWithDebugInfo", true); //$NON-NLS-1$
		if (options != null) {
			if (options.indexOf("no_remote=1") > -1) { //$NON-NLS-1$
					wc.setAttribute(IDebugConstants.DEBUGGING_USE_SERVER_FILES, true);
			}			
		}

		String originalURL = this.getOriginalURL(options);
		if (originalURL == null) {
			originalURL = debugSessionStartedNotification.getUri();
		}
		wc.setAttribute("webServerDebugger", Boolean.toString(true)); //$NON-NLS-1$
		wc.setAttribute("base_url", originalURL); //$NON-NLS-1$

		// 2. create and initiate the launch action
		final LaunchAction launchAction = new LaunchAction(wc, isProfile ? ILaunchManager.PROFILE_MODE : ILaunchManager.DEBUG_MODE);
		// After the launch action runs, the last launch is taken if it belongs to our
		// configuration; otherwise the launch reported by the launch listener is used.
		wc.getLocation();

		wc.doSave();

		final int sessionID = debugSessionID;
		final boolean isProfileFlag = isProfile;
		
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (isProfileFlag){
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					if (window != null){
						boolean shouldSwitch = PerspectiveManager.shouldSwitchPerspective( window, COM_ZEND_PHP_PROFILE_UI_PERSPECTIVE);
						if (shouldSwitch){			
							PerspectiveManager.switchToPerspective(window,COM_ZEND_PHP_PROFILE_UI_PERSPECTIVE );
						}
					}
				}
				launchAction.run();
			}
		});
		
		Display.getDefault().syncExec(new Runnable() {
				public void run() {
					ILaunch[] allLaunches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
					int sleepCountLimit = 3; // wait at most three times
					while (allLaunches.length == 0 && --sleepCountLimit >= 0) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						allLaunches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
					}
					if (allLaunches.length == 0) {
						com.weldevex.php.debug.core.DebugPlugin.log(new CoreException( new Status(IStatus.ERROR, com.weldevex.php.debug.core.DebugPlugin.ID, 0, "Could not locate and hook the remote launch.", null)));
						hookFlag = false;
						return;
					}
					
					ILaunch launch = allLaunches.length > 0 ? allLaunches[allLaunches.length - 1] : null;
					try {
						if (!wc.equals(launch.getLaunchConfiguration()) && (launch.getLaunchConfiguration() == null || !wc.equals(launch.getLaunchConfiguration().getWorkingCopy()))) {
							launch = launchAddedListener.getLastAddedLaunch();
							sleepCountLimit = 3; // wait at most three times
							while (launch == null && --sleepCountLimit >= 0) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
								}
								launch = launchAddedListener.getLastAddedLaunch();
							}
						}
					} catch (CoreException e) {
					}
					final ILaunch tmpLaunch = launch;
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							try {
								if (PHPDebugPlugin.DEBUG){
									System.out.println("Added a launch map to " + sessionID); //$NON-NLS-1$
								}
								int generatedID = sessionID;
								if (sessionID < 0) {
									generatedID = DebugSessionIdGenerator.generateSessionID();
								}
								PHPSessionLaunchMapper.put(generatedID, tmpLaunch);
								hookServerDebug(tmpLaunch, debugSessionStartedNotification);
								hookFlag = true;
							} catch (CoreException e) {
								com.weldevex.php.debug.core.DebugPlugin.log(e);
								hookFlag = false;
							}
						}
					});
				}
			});	
			return hookFlag;	
	}
	
	private boolean isDebugOrProfileURL(String query) {
		if (query.indexOf("isDebugURL=") > -1  //$NON-NLS-1$
				|| query.indexOf("isProfileURL=") > -1) { //$NON-NLS-1$

			return true;
		}
		return false;
	}

	/*
	 * Starts a file content request session
	 */
	protected void hookFileContentSession(String file, int line) {
		try {
			FileContentDebugHandler debugHandler = new FileContentDebugHandler(this);
			AdvancedRemoteDebugger remoteDebugger = (AdvancedRemoteDebugger) debugHandler.getRemoteDebugger();
			if (!remoteDebugger.isActive()) {
				throw new IllegalStateException("Could not read the content of the file. The debugger is not connected.");
			}
			try {
				if (DebugUtils.isSystem5()) {
					remoteDebugger.setProtocol(2006040906);
				} else {
					remoteDebugger.setProtocol(2012121702);
				}
				try {
					file = URLDecoder.decode(file, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				byte[] data = remoteDebugger.getFileContent(file);
				
				if(data == null) {
					data = new byte[0];
				}
				IFileContentRequestor fileContentRequester = FileContentRequestorsRegistry.getInstance().removeRequester(file, line);
				if (fileContentRequester == null) {
					// fall back if no requester was found
					fileContentRequester = new OpenRemoteFileRequester();
				}
				fileContentRequester.fileContentReceived(data, file, line);				
			} finally {
				remoteDebugger.closeDebugSession();
			}			
		} catch (Exception e) {
			com.weldevex.php.debug.core.DebugPlugin.log(e);
		}
	}
	
	protected boolean verifyProtocolID(int protocolID) {
		if (DebugUtils.isSystem5()) {
			if (protocolID < 2006040906) {
				return setProtocol(2006040906);
			}
		} else if (protocolID < 2012121702) {
			return setProtocol(2012121702);
		}

		return true;
	}

	/**
	 * Looks up the project for a server session; if the super class finds none, the project
	 * whose URL is the longest prefix of the configuration URL is used.
	 */
	protected IProject getProject(ILaunchConfiguration config) throws CoreException {
		IProject superProject = super.getProject(config);
		if (superProject == null) {
			String baseURL = this.getURL(config);
			// this means that we have a url and that it may be a server URL
			if (baseURL != null) {
				IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
				int lastMax = 0;
				for (IProject project : projects) {
					String projectURL = LaunchUtils.getURLFromPreferences(project.getName());
					if (projectURL != null) {
						if (baseURL.startsWith(projectURL) && lastMax < projectURL.length()) {
							superProject = project;
							lastMax = projectURL.length();
						}
					}
				}
			}
		}
		return superProject;
	}
	
	/**
	 * Return the base URL from the launch configuration
	 *
	 * @param configuration
	 * @return the base URL, or the original URL if no base URL is set
	 * @throws CoreException
	 */
	protected String getURL(ILaunchConfiguration configuration) throws CoreException {
		String baseURL = configuration.getAttribute("base_url", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (baseURL.isEmpty()) {
			baseURL = configuration.getAttribute("uriginalURL", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return baseURL;
	}
	
	/*
	 * Returns a query parameter.
	 */
	private String extractParameterFromQuery(String query, String parameter) {
		int queryStartIndex = query.indexOf(parameter+"="); //$NON-NLS-1$
		if (queryStartIndex > -1) {
			query = query.substring(queryStartIndex+parameter.length()+1);
			int paramSeparatorIndex = query.indexOf('&');
			if (paramSeparatorIndex > -1) {
				query = query.substring(0,paramSeparatorIndex);
			}			
			return query;
		}
		return null;
	}
	
	/*
	 * If this is a get_file_content session returns the requested file's path or null if not.
	 */
	private String getFileContentRequestPath(String query) {
		return extractParameterFromQuery(query, "get_file_content"); //$NON-NLS-1$
	}
	
	/*
	 * If this is a get_file_content session returns the requested line number;
	 * returns 0 if it is missing or not a number.
	 */
	private int getLineNumber(String query) {
		try {
			return Integer.parseInt(extractParameterFromQuery(query, "line_number"));
		} catch (NumberFormatException e) {
			return 0;
		}				
	}	
	
	protected boolean handleHookError(Object postData) {
		return false;
	}
	
	/**
	 * Returns the original url.
	 * @param options the additional session options
	 * @return the original url, or null if none is given
	 */
	private String getOriginalURL(String options) {
		if (options == null || options.equals(""))
			return null;
		String orURL = "&original_url="; //$NON-NLS-1$
		int orIndex = options.indexOf(orURL);
		if(orIndex < 0)
			return null;
		else {
			options = options.substring(orIndex + orURL.length());
			int and = options.indexOf('&');
			if(and > -1)
				options = options.substring(0,and);
		}
		return options;
	}
	
	/**
	 * Launch listener - used to get the exact launch once it was added, removed the listener once that is done.
	 */
	private class LaunchAddedListener implements ILaunchListener {

		private ILaunch lastAddedLaunch;
		
		public synchronized void launchAdded(ILaunch launch) {
			if (PHPDebugPlugin.DEBUG){
				System.out.println("launchAdded -> " + launch); //$NON-NLS-1$
			}
			lastAddedLaunch = launch;
			DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		}

		public void launchChanged(ILaunch launch) {

		}

		public void launchRemoved(ILaunch launch) {

		}
		
		public synchronized ILaunch getLastAddedLaunch() {
			ILaunch toReturn = lastAddedLaunch;
			if (PHPDebugPlugin.DEBUG){
				System.out.println("getLastAddedLaunch -> " + toReturn); //$NON-NLS-1$
			}
			lastAddedLaunch = null;
			return toReturn;
		}		
	}
}
