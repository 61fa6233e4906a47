/*
 * Handles the notification that the remote debugger has started processing a file, and adds two
 * cases before the inherited handling. If the first file to debug is one that DebugPlugin reports
 * as the dummy file, only its name is recorded. Otherwise, for the first file of a debug-mode
 * launch, a breakpoint is queued when the configuration asks for both a first-line stop and script
 * debugging.
 */
package com.weldevex.php.debug.core.handlers;

import com.weldevex.php.debug.core.DebugPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.php.debug.core.debugger.handlers.IDebugMessageHandler;
import org.eclipse.php.internal.debug.core.PHPDebugPlugin;
import org.eclipse.php.internal.debug.core.zend.debugger.Breakpoint;
import org.eclipse.php.internal.debug.core.zend.debugger.handlers.StartProcessFileNotificationHandler;
import org.eclipse.php.internal.debug.core.zend.model.PHPDebugTarget;

public class AdvancedStartProcessFileNotificationHandler extends StartProcessFileNotificationHandler implements IDebugMessageHandler {

    @Override
    protected void prepareForProcessing(String remoteFileName, PHPDebugTarget debugTarget) {
        // The early return skips super.prepareForProcessing, so the dummy file gets no base-class
        // preparation.
        if ( isFirstFileToDebug && DebugPlugin.isDummyFile(remoteFileName)) {
            debugTarget.setLastFileName(remoteFileName);
            return;
        }
        ILaunchConfiguration launchConfiguration = debugTarget.getLaunch().getLaunchConfiguration();
        // The check runs only for the first file, so run-mode launches and later files never get
        // this breakpoint.
        if (isFirstFileToDebug && ILaunchManager.DEBUG_MODE.equals(debugTarget.getLaunch().getLaunchMode())) {
            try {
                boolean stopAtFirstLine = launchConfiguration.getAttribute(
                        "firstLineBreakpoint", false); //$NON-NLS-1$
                // A missing attribute yields "", which never matches, so both attributes must be
                // set for the breakpoint to be sent.
                boolean isScriptDebug = "php_exe_script_debug" //$NON-NLS-1$
                        .equals(launchConfiguration.getAttribute("php_debug_type", "")); //$NON-NLS-1$ //$NON-NLS-2$
                if (stopAtFirstLine && isScriptDebug) {
                    // temporary breakpoint on the first line of the script
                    Breakpoint bpToSend = new Breakpoint(remoteFileName, -1);
                    bpToSend.setType(1);
                    bpToSend.setLifeTime(1);
                    debugTarget.getRemoteDebugger().addBreakpoint(bpToSend);
                }
            } catch (CoreException e) {
                // A failed attribute read is only logged, and base processing still runs below.
                PHPDebugPlugin.log(e);
            }
        }
        super.prepareForProcessing(remoteFileName, debugTarget);
    }

}
