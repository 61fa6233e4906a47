/*
 * Declares the launch configuration attribute key that turns on profiler code coverage.
 */
package com.weldevex.php.debug.core.launch;

public interface IPHPLaunchConfigurationCommonAttributes
{
   public static final String ATTR_PROFILER_ENABLE_CODE_COVERAGE = "ATTR_PROFILER_ENABLE_CODE_COVERAGE"; //$NON-NLS-1$

}
