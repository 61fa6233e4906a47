/*
 * Extends the server debug handler to supply its own remote debugger, collect code coverage and
 * show the source behind parse errors. sessionStarted reads the launch configuration's
 * "debugNoRemote" flag into fUseLocalCopy, finds or registers a Server matching the target URL,
 * maps the launched file for web script launches, and finally sets fCodeCoverage from the session
 * query. handleScriptEnded reads coverage only if that flag was set by an earlier sessionStarted,
 * keeping it for getLastCodeCoverageData. Parse errors first try to open the local file and
 * otherwise fall back to displaySourceCode, which opens the file through the remote debugger on
 * the UI thread.
 */
package com.weldevex.php.debug.core.debugger;

import com.weldevex.php.debug.core.DebugPlugin;
import com.weldevex.php.debug.core.containers.RemoteFileStorage;
import com.weldevex.php.debug.core.containers.RemoteFileStorageEditorInput;
import com.weldevex.php.debug.core.coverage.CodeCoverageData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.dltk.core.ModelException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.php.internal.debug.core.pathmapper.PathEntry;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapper;
import org.eclipse.php.internal.debug.core.pathmapper.PathMapperRegistry;
import org.eclipse.php.internal.debug.core.zend.debugger.DebugError;
import org.eclipse.php.internal.debug.core.zend.debugger.IRemoteDebugger;
import org.eclipse.php.internal.debug.core.zend.model.ServerDebugHandler;
import org.eclipse.php.internal.server.core.Server;
import org.eclipse.php.internal.server.core.manager.ServersManager;
import org.eclipse.php.internal.ui.util.EditorUtility;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.wst.sse.ui.StructuredTextEditor;

public class AdvancedDebugHandler extends ServerDebugHandler {
	
	/**
	 * Compared with DebugError.getCode(); only errors carrying this code get the editor handling
	 * in parsingErrorOccured.
	 */
	private static final int PARSE_ERROR_CODE = 4;
	/**
	 * Set at the end of sessionStarted and read by handleScriptEnded, so coverage is only fetched
	 * for sessions whose query asked for it.
	 */
	private boolean fCodeCoverage;
	/**
	 * False only when the launch configuration sets "debugNoRemote"; stays true if reading that
	 * attribute fails.
	 */
	private boolean fUseLocalCopy;
	/**
	 * Null until a script ends with coverage enabled under an AdvancedRemoteDebugger; each such
	 * script end replaces the previous array.
	 */
	private CodeCoverageData[] fCodeCoverageData;
	
	/**
	 * handleScriptEnded and displaySourceCode cast getRemoteDebugger() to the type created here.
	 */
	protected IRemoteDebugger createRemoteDebugger() {
		return new AdvancedRemoteDebugger(this, fConnectionThread);
	}
	
	public CodeCoverageData[] getLastCodeCoverageData() {
		return fCodeCoverageData;
	}

	/**
	 * Path mapping follows fUseLocalCopy, so it is off exactly when the launch sets
	 * "debugNoRemote".
	 */
	protected boolean isUsingPathMapper() {
		return fUseLocalCopy;
	}
	
	@Override
	public void parsingErrorOccured(final DebugError debugError) {
		super.parsingErrorOccured(debugError);
		
		if (debugError.getCode() == AdvancedDebugHandler.PARSE_ERROR_CODE) {
			// A one-element array lets the anonymous Runnable hand the opened editor back, since
			// captured locals must be effectively final.
			final IEditorPart[] editor = new IEditorPart[1];
			// syncExec blocks until the UI thread has run the open, so editor[0] is filled before
			// the null check below; a CoreException is swallowed and leaves it null.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					try {
						editor[0] = EditorUtility.openLocalFile(debugError.getFullPathName(), debugError.getLineNumber());
					} catch (CoreException e) {
					}
				}
			});
			// No local editor could be opened, so the source is fetched through the remote
			// debugger instead.
			if (editor[0] == null) {
				displaySourceCode(debugError.getFullPathName(), debugError.getLineNumber());
			}
		}
	}

	@Override
	public void handleScriptEnded() {
		try {
			if (fCodeCoverage) {
				IRemoteDebugger remoteDebugger = getRemoteDebugger();
				// The instanceof check keeps coverage collection from failing when another
				// debugger type is in use; fCodeCoverageData then keeps its previous value.
				if (remoteDebugger instanceof AdvancedRemoteDebugger) {
					fCodeCoverageData = ((AdvancedRemoteDebugger) remoteDebugger).getCodeCoverageData();
				}
			}
		} finally {
			// Runs in finally so the base end-of-script handling happens even if fetching coverage
			// throws.
			super.handleScriptEnded();
		}
	}

	@Override
	public void sessionStarted(String remoteFile, String uri, String query, String options) {
		// Defaults to true so that a failed attribute read keeps the local-copy behaviour.
		fUseLocalCopy = true;
		ILaunchConfiguration launchConfiguration = fDebugTarget.getLaunch().getLaunchConfiguration();
		try {
			fUseLocalCopy = !launchConfiguration.getAttribute("debugNoRemote", false); //$NON-NLS-1$
		} catch (CoreException e) {
			DebugPlugin.log(e);
		}
		if (fUseLocalCopy) {		
			try {
				URL url = new URL(fDebugTarget.getURL());
				Server server = null;
				Server[] servers = ServersManager.getServers();
				for (Server serv : servers) {
					try {
						URL servUrl = new URL(serv.getBaseURL());
						if (url.getHost().equals(servUrl.getHost()) && url.getPort() == servUrl.getPort() && url.getProtocol().equals(servUrl.getProtocol())) {
							server = serv;
							break;
						}
					} catch(MalformedURLException e) {
					}
				}
				
				if (server == null) {
					StringBuilder baseURLBuf = new StringBuilder(url.getProtocol()).append("://").append(url.getHost());
					if (url.getPort() > 0) {
						baseURLBuf.append(":").append(url.getPort());
					}
					server = new Server(baseURLBuf.toString(), url.getHost(), baseURLBuf.toString(), "");
					ServersManager.addServer(server);
				}
				try {
					// Saves the chosen server's name under "name" in the launch configuration; a
					// failed save is logged and the session continues.
					ILaunchConfigurationWorkingCopy wc = launchConfiguration.getWorkingCopy();
					wc.setAttribute("name", server.getName()); //$NON-NLS-1$
					wc.doSave();
				} catch (CoreException e) {
					DebugPlugin.log(e);
				}
			} catch (MalformedURLException e) {
			}
			
			// Create a mapping for web debug launch
			try {
				// Only web script launches are mapped, and only when the remote full path has no
				// local mapping yet: first to a workspace file at ATTR_FILE, else to an existing
				// file-system path, else nothing is added.
				String debugType = launchConfiguration.getAttribute("php_debug_type", ""); //$NON-NLS-1$
				if (debugType.equals("php_web_script_debug")) { //$NON-NLS-1$
					PathMapper pathMapper = PathMapperRegistry.getByLaunchConfiguration(launchConfiguration);
					String debugFilePath = launchConfiguration.getAttribute("ATTR_FILE", (String) null); //$NON-NLS-1$
					String debugFileFullPath = launchConfiguration.getAttribute("ATTR_FILE_FULL_PATH", (String) null); //$NON-NLS-1$
					if (pathMapper != null && debugFilePath != null && debugFileFullPath != null) {
						String localFilePath = pathMapper.getLocalFile(debugFileFullPath);
						if (localFilePath == null) {
							IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(debugFilePath);
							if (resource instanceof IFile) {
								pathMapper.addEntry(debugFileFullPath, new PathEntry(debugFilePath, PathEntry.Type.WORKSPACE, resource.getParent()));
							} else if (new File(debugFilePath).exists()) {
								pathMapper.addEntry(debugFileFullPath, new PathEntry(debugFilePath, PathEntry.Type.EXTERNAL, new File(debugFilePath).getParentFile()));
							}
						}
						
					}
				}
			} catch (CoreException e) {
				DebugPlugin.log(e);
			}
		}
		super.sessionStarted(remoteFile, uri, query, options);
		// Set after the base handling; query must be non-null, since indexOf is called on it.
		fCodeCoverage = query.indexOf(AdvancedDebugParametersInitializer.CODE_COVERAGE) != -1;
	}

	protected void displaySourceCode(final String fileName, final int lineNumber) {
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				IEditorInput editorInput = null;
				try {
					AdvancedRemoteDebugger remoteDebugger = (AdvancedRemoteDebugger)getRemoteDebugger();
					// The file name arrives URL-encoded; e.g. "my%20file.php" decodes to "my
					// file.php".
					String decodedFileName = URLDecoder.decode(fileName, "UTF-8"); //$NON-NLS-1$

					String originalURL = fDebugTarget.getLaunch().getAttribute("uriginalURL"); //$NON-NLS-1$
					// The launch attribute key "uriginalURL" is read exactly as spelled here.
					editorInput = new RemoteFileStorageEditorInput(new RemoteFileStorage(remoteDebugger, decodedFileName, originalURL));
					IEditorPart editorPart = org.eclipse.dltk.internal.ui.editor.EditorUtility.openInEditor(editorInput, true);
					// Line numbers are 1-based, hence lineNumber - 1 below; a line of 0 or less
					// just opens the editor without revealing a line.
					if (editorPart != null && lineNumber > 0 && editorPart instanceof StructuredTextEditor) {
						IRegion region = ((StructuredTextEditor) editorPart).getTextViewer().getDocument().getLineInformation(lineNumber - 1);
						if (region != null) {
							org.eclipse.dltk.internal.ui.editor.EditorUtility.revealInEditor(editorPart, region.getOffset(), region.getLength());
						}
					}
				} catch (UnsupportedEncodingException e) {
					// Each failure is only logged, so the editor may stay closed or unpositioned.
					DebugPlugin.log(e);
				} catch (PartInitException e) {
					DebugPlugin.log(e);
				} catch (BadLocationException e) {
					DebugPlugin.log(e);
				} catch (ModelException e) {
					DebugPlugin.log(e);
				}
			}
		});
	}
}
