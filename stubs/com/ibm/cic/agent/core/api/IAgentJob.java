// Stand-in for the installation agent's API, written from this plug-in's calls alone.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IOffering;

/**
 * One offering's install, uninstall or modify within a session.
 */
public interface IAgentJob {

	IProfile getAssociatedProfile();

	IOffering getOffering();

	boolean isUninstall();

	boolean isModify();
}
