// Stand-in for the installation agent's API, written from this plug-in's calls alone.
package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

/**
 * Native operations on the Windows registry. The access mask names the view: 256 the 64-bit,
 * 512 the 32-bit one.
 */
public interface IPlatformOperationsProvider {

	/**
	 * Sets value name of key to data of the given type, replacing a value of that name. Returns
	 * false when the registry could not be saved.
	 */
	boolean regWrite(String key, String name, String data, String type, int accessMask);

	/**
	 * Removes every value of key, which ends in a backslash, and of the keys below it. Returns false
	 * when the registry could not be saved.
	 */
	boolean regDelete(String key, int accessMask);
}
