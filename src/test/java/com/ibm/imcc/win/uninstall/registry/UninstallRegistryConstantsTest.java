/*
 * Checks that UninstallRegistryConstants maps value names to their canonical spelling whatever
 * their case, returns unknown names as given and null as null, and picks a registry type from the
 * canonical name.
 */
package com.ibm.imcc.win.uninstall.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UninstallRegistryConstantsTest {

	@Test
	void knownNamesComeBackCanonicalInAnyCase() {
		assertEquals("DisplayName", UninstallRegistryConstants.getKnownRegistryName("displayname"));
		assertEquals("URLInfoAbout", UninstallRegistryConstants.getKnownRegistryName("URLINFOABOUT"));
		// Custom is not a known name, so it comes back unchanged.
		assertEquals("Custom", UninstallRegistryConstants.getKnownRegistryName("Custom"));
		assertNull(UninstallRegistryConstants.getKnownRegistryName(null));
	}

	@Test
	void typesFollowCanonicalNames() {
		assertEquals("reg_dword", UninstallRegistryConstants.getUninstallRegistryType("EstimatedSize"));
		assertEquals("reg_expand_sz", UninstallRegistryConstants.getUninstallRegistryType("DisplayIcon"));
		assertEquals("reg_sz", UninstallRegistryConstants.getUninstallRegistryType("Comments"));
		// Lowercase "version" is expected to get the reg_sz default even though Version is written
		// as reg_dword, so the type lookup is expected to match canonical spellings only.
		assertEquals("reg_sz", UninstallRegistryConstants.getUninstallRegistryType("version"));
	}
}
