/*
 * Starts a PHP executable debug session in which the interpreter runs a placeholder file in the
 * system temp directory instead of the script. The script's folder is used as the working
 * directory. Before that, it records on the launch whether a first-line breakpoint should be
 * installed. The configuration value wins, and the project preference is only the default. The
 * placeholder's absolute path is kept in a static field and read through getDummyPHPFileLocation.
 */
package com.weldevex.php.debug.core.launch;

import com.weldevex.php.debug.core.DebugPlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.php.debug.core.debugger.parameters.IDebugParametersInitializer;
import org.eclipse.php.internal.debug.core.Logger;
import org.eclipse.php.internal.debug.core.PHPDebugCoreMessages;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.launching.PHPExecutableLaunchDelegate;
import org.eclipse.php.internal.debug.core.launching.PHPLaunchUtilities;
import org.eclipse.php.internal.debug.core.preferences.PHPProjectPreferences;
import org.eclipse.php.internal.debug.core.zend.debugger.DebugParametersInitializersRegistry;
import org.eclipse.php.internal.debug.core.zend.debugger.PHPExecutableDebuggerInitializer;

public class PHPExecutableExtendedLaunchDelegate extends PHPExecutableLaunchDelegate {

    /**
     * Because this field is static, it holds the path from the most recent launch and is shared by
     * all instances. It is null until a launch reaches the assignment below.
     */
    private static String dummyPHPFileLocation;

    public void debugPHPExecutable(ILaunch launch, String phpExe, String fileToDebug) throws DebugException {
    	// The first-line breakpoint setting applies to debug sessions only.
    	try {
	        ILaunchConfiguration configuration = launch.getLaunchConfiguration();
	        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
	        String fileName = configuration.getAttribute("ATTR_FILE", (String)null); //$NON-NLS-1$
	        IPath filePath = new Path(fileName);
	        IProject proj = null;
	        // The first path segment is taken as the project name. If that lookup throws, proj
	        // stays null, as it does for a script outside the workspace.
	        try {
	        	proj = ResourcesPlugin.getWorkspace().getRoot().getProject(filePath.segment(0));
	        } catch (Throwable e) {
	            // launching standalone php script file
	        }
	        boolean isDebugLaunch = launch.getLaunchMode().equals(ILaunchManager.DEBUG_MODE);
			if (isDebugLaunch) {	        
	            // The attribute is read from the working copy, and the project preference is used
	            // only when the attribute is unset.
	            boolean stopAtFirstLine = wc.getAttribute("firstLineBreakpoint", PHPProjectPreferences.getStopAtFirstLine(proj)); //$NON-NLS-1$
	            // The flag is stored as a string, because launch attributes are strings.
	            launch.setAttribute("installFirstLineBreakpoint", Boolean.toString(stopAtFirstLine)); //$NON-NLS-1$
			}
    	} catch (CoreException e) {
    		DebugPlugin.log(e);
    	}
    	
        try {
			launch.setAttribute("executable_launch", Boolean.toString(true)); //$NON-NLS-1$
            IDebugParametersInitializer parametersInitializer = DebugParametersInitializersRegistry.getBestMatchDebugParametersInitializer(launch);
            String tempdir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
            IPath path = new Path(tempdir);
			String dummyFile = Platform.getPreferencesService().getString("com.weldevex.php.debug.core", "debugDummyFile", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Only the last name component of the preference is kept, and either separator is
            // accepted. For example, a/b\dummy.php gives indexes 1 and 3, so idx is 3 and
            // dummyFile becomes dummy.php.
            int idx = Math.max(dummyFile.lastIndexOf('/'), dummyFile.lastIndexOf('\\'));
            if (idx != -1) {
            	dummyFile = dummyFile.substring(idx + 1);
            }
            path = path.append(dummyFile);
            File dummyPHPFile = new File(path.toOSString());
            // An existing file is reused as it is. Only a newly created file is scheduled for
            // deletion when the JVM exits.
            if (!dummyPHPFile.exists()) {
            	dummyPHPFile.createNewFile();
				dummyPHPFile.deleteOnExit();
            }
            dummyPHPFileLocation = dummyPHPFile.getAbsolutePath();

            PHPExecutableDebuggerInitializer debuggerInitializer = new PHPExecutableDebuggerInitializer(launch);
            String phpExeString = new File(phpExe).getAbsolutePath();
            
            String query = PHPLaunchUtilities.generateQuery(launch, parametersInitializer);
            // Handle PHP INI Location parameter.
            String phpIniLocation = launch.getAttribute("PHPIniLocation"); //$NON-NLS-1$

            // Set the original executed file folder as cwd
            String workingDir = new File(fileToDebug).getParentFile().getAbsolutePath();
            // The interpreter is started with the placeholder, not fileToDebug, which only
            // supplies the working directory. envVariables is inherited state that is not set in
            // this class.
            debuggerInitializer.initializeDebug(phpExeString, dummyPHPFileLocation, workingDir, query, envVariables, phpIniLocation);
        } catch (IOException e) {
            Logger.logException("PHPDebugTarget: Debugger didn't find file to debug.", e);//$NON-NLS-1$
            String errorMessage = PHPDebugCoreMessages.DebuggerFileNotFound_1;
            throw new DebugException(new Status(IStatus.ERROR, PHPDebugPlugin.getID(), 150, errorMessage, e));
        }
    }

    /**
     * Returns null if no launch has run yet in this JVM.
     */
    public static String getDummyPHPFileLocation() {
    	return dummyPHPFileLocation;
    }
    
}
