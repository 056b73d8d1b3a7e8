// Stand-in for the installation agent's API, written from this plug-in's calls alone.
package com.ibm.cic.agent.core.api;

import com.ibm.cic.common.core.model.IOffering;

/**
 * A profile: an install location with the offerings installed there after the session.
 */
public interface IProfile {

	String getProfileId();

	String getInstallLocation();

	Object getData(String key);

	/**
	 * The offering with this id that the profile holds, or null.
	 */
	IOffering findOffering(String id);

	boolean is64bit();
}
