// Stand-in for the installation agent's API, written from this plug-in's calls alone.
package com.ibm.cic.agent.core.api;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A step that the host runs after an install or uninstall session.
 */
public abstract class PostSessionExtender {

	public abstract IStatus runPostInstall(IPostSessionContext context, IProgressMonitor monitor);

	public abstract IStatus runPostUninstall(IPostSessionContext context, IProgressMonitor monitor);
}
