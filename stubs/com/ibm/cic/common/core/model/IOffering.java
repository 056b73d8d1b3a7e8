// Stand-in for the installation agent's API, written from this plug-in's calls alone.
package com.ibm.cic.common.core.model;

import org.osgi.framework.Version;

/**
 * An installable offering with its version and properties.
 */
public interface IOffering {

	/**
	 * The offering's name and version as shown to users.
	 */
	interface IInformation {

		String getName();

		String getVersion();
	}

	/**
	 * The offering's id.
	 */
	interface IIdentity {

		String getId();
	}

	IInformation getInformation();

	IIdentity getIdentity();

	Version getVersion();

	/**
	 * The property's value, or null when the offering has none of that name.
	 */
	String getProperty(String name);

	String[] getPropertyNames();
}
