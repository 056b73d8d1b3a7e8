/*
 * Runs WinUninstallRegistry through ExampleHost.runSession and then asserts on the lines of the
 * text registry that PlatformOperationsProvider keeps in a temporary folder. setUp builds profile
 * Web holding three offerings and snapshots the system properties, which the test may change; they
 * are restored after each test. Each test adds numbered jobs with job(), and run() drops them
 * after the session. The profile entries stay, so one test can run several sessions against the
 * same registry file.
 */
package com.ibm.imcc.win.uninstall.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.host.ExampleHost;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs WinUninstallRegistry as the example host joins it, on the win32 platform, against a
 * registry file in a temporary folder.
 */
class WinUninstallRegistryTest {

	/**
	 * Key prefix expected when running as root with no beta property; the offering id follows it.
	 */
	private static final String KEY = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\IBMIM_win.uninstall.registry_Web_";

	/**
	 * Registry lines begin with the view, "64 " here. The trailing backslash keeps
	 * com.example.web2's values out of prefix counts for WEB.
	 */
	private static final String WEB = "64 " + KEY + "com.example.web\\";

	private static final String TOOLS = "64 " + KEY + "com.example.tools\\";

	/**
	 * A fresh folder per test means the registry file starts missing, which getProvider reads as
	 * an empty registry.
	 */
	@TempDir
	Path folder;

	private Properties savedSystemProperties;

	private final Properties session = new Properties();

	@BeforeAll
	static void startPlatform() throws Exception {
		ExampleHost.startPlatform();
	}

	@BeforeEach
	void setUp() {
		savedSystemProperties = (Properties) System.getProperties().clone();
		// getProvider reads this property on every call, so each write goes to this test's folder.
		System.setProperty("registry.file", folder.resolve("registry.txt").toString());
		// As root, isAdministrator is true, and the key is expected under HKLM; a non-root user
		// gives HKCU.
		System.setProperty("user.name", "root");
		System.clearProperty(WinUninstallRegistry.CIC_BETA);
		System.clearProperty(WinUninstallRegistry.BYPASS_WIN_UNINSTALL_REGISTRY);
		session.setProperty("profile.id", "Web");
		session.setProperty("profile.installLocation", "/web");
		session.setProperty("profile.64bit", "true");
		// Used to build the UninstallString path to IBMIM.exe.
		session.setProperty("profile.data.agent.install.location", "/Program Files/agent");
		// These are the offerings the profile holds after the session; findOffering returns null
		// for any other id.
		session.setProperty("profile.offering.com.example.web", "2.1.3");
		session.setProperty("profile.offering.com.example.web2", "1.0");
		session.setProperty("profile.offering.com.example.tools", "8.5.12");
	}

	@AfterEach
	void restoreSystemProperties() {
		System.setProperties(savedSystemProperties);
	}

	@Test
	void installWritesOneKeyPerOfferingInTheProfilesView() throws IOException {
		job(1, "install", "com.example.web", "2.1.3", "vendor.name", "Example Corp");
		job(2, "install", "com.example.tools", "8.5.12");
		assertTrue(run("install").isOK());
		List<String> registry = registry();
		assertEquals(11, count(registry, WEB));
		assertEquals(14, count(registry, TOOLS));
		// Version 8.5.12 is expected as 0x000805000C: 8, then 05 for 5, then 000C for 12.
		assertTrue(registry.containsAll(List.of(WEB + "DisplayName reg_sz com.example.web (Web)",
				WEB + "Publisher reg_sz Example Corp", WEB + "InstallLocation reg_sz /web", WEB + "NoModify reg_dword 1",
				WEB + "UninstallString reg_sz \"" + new File("/Program Files/agent", "IBMIM.exe").getAbsolutePath()
						+ "\" -liveInput \"<agent-input><uninstall><offering profile='Web' id='com.example.web'/></uninstall></agent-input>\"",
				TOOLS + "Publisher reg_sz IBM", TOOLS + "HelpLink reg_expand_sz http://www.ibm.com",
				TOOLS + "Version reg_dword 0x000805000C", TOOLS + "VersionMajor reg_dword 8")));

		// The same job in a 32-bit profile is expected under the "32 " view. The earlier 64-bit
		// lines stay in the file.
		session.setProperty("profile.64bit", "false");
		job(1, "install", "com.example.web", "2.1.3");
		run("install");
		assertTrue(registry().contains("32 " + KEY + "com.example.web\\DisplayName reg_sz com.example.web (Web)"));
	}

	@Test
	void keyNameFollowsPrivilegeAndBetaProperty() throws IOException {
		System.setProperty("user.name", "someone");
		// The surrounding spaces are expected to be trimmed, since the key holds "_beta" right
		// after the plug-in segment.
		System.setProperty(WinUninstallRegistry.CIC_BETA, " _beta ");
		job(1, "install", "com.example.web", "2.1.3");
		run("install");
		assertTrue(registry().contains("64 HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
				+ "IBMIM_win.uninstall.registry_beta_Web_com.example.web\\DisplayVersion reg_sz 2.1.3"));
	}

	@Test
	void overridePropertiesReplaceDefaultsAndAddValues() throws IOException {
		// The lowercase "helplink" is expected to replace HelpLink, and the unknown "Custom" is
		// added as reg_sz. That gives 14 + 1 = 15 values.
		job(1, "install", "com.example.tools", "8.5.12", "win.uninstall.registry.helplink", "http://example.com/help",
				"win.uninstall.registry.Custom", "extra");
		run("install");
		List<String> registry = registry();
		assertTrue(registry.contains(TOOLS + "HelpLink reg_expand_sz http://example.com/help"));
		assertTrue(registry.contains(TOOLS + "Custom reg_sz extra"));
		assertEquals(15, count(registry, TOOLS));
	}

	@Test
	void uninstallRemovesOnlyItsOwnKey() throws IOException {
		job(1, "install", "com.example.web", "2.1.3");
		job(2, "install", "com.example.web2", "1.0");
		run("install");
		// Mirrors a real uninstall: after the session the profile no longer holds the offering.
		session.remove("profile.offering.com.example.web");
		job(1, "uninstall", "com.example.web", "2.1.3");
		assertTrue(run("uninstall").isOK());
		List<String> registry = registry();
		assertEquals(0, count(registry, WEB));
		assertEquals(14, count(registry, "64 " + KEY + "com.example.web2\\"));
	}

	@Test
	void sessionChecksLeaveEveryKeyAlone() throws IOException {
		job(1, "install", "com.example.web", "2.1.3");
		run("install");
		List<String> installed = registry();

		// Without the agent install location, the uninstall is expected to change nothing.
		session.remove("profile.data.agent.install.location");
		job(1, "uninstall", "com.example.web", "2.1.3");
		run("uninstall");
		assertEquals(installed, registry());

		session.setProperty("profile.data.agent.install.location", "/Program Files/agent");
		// Case and spaces are expected to be ignored, so " True " bypasses; "yes" below does not.
		System.setProperty(WinUninstallRegistry.BYPASS_WIN_UNINSTALL_REGISTRY, " True ");
		job(1, "uninstall", "com.example.web", "2.1.3");
		run("uninstall");
		assertEquals(installed, registry());

		System.setProperty(WinUninstallRegistry.BYPASS_WIN_UNINSTALL_REGISTRY, "yes");
		job(1, "uninstall", "com.example.web", "2.1.3");
		run("uninstall");
		assertEquals(0, count(registry(), WEB));
	}

	@Test
	void jobChecksDecideWhatIsRemovedAndWritten() throws IOException {
		job(1, "install", "com.example.web", "2.1.3");
		job(2, "install", "com.example.tools", "8.5.12");
		run("install");
		List<String> installed = registry();

		// Neither a modify job nor a job whose 9.0 differs from the profile's 8.5.12 is expected
		// to write anything.
		job(1, "modify", "com.example.web", "2.1.3", "vendor.name", "Other");
		job(2, "install", "com.example.tools", "9.0", "vendor.name", "Other");
		run("install");
		assertEquals(installed, registry());

		// A bundle list without this plug-in is expected to remove the offering's key. For job 2
		// the plug-in id with a version suffix, inside a comma list, still counts.
		job(1, "install", "com.example.web", "2.1.3", "post.session.bundles", "a.b");
		job(2, "install", "com.example.tools", "8.5.12", "post.session.bundles", "a.b, com.ibm.imcc.win.uninstall.registry:1.0",
				"vendor.name", "Other");
		run("install");
		List<String> registry = registry();
		assertEquals(0, count(registry, WEB));
		assertTrue(registry.contains(TOOLS + "Publisher reg_sz Other"));
	}

	@Test
	void unreachableRegistryGivesErrorStatus() {
		// The path now names a directory, so reading it fails and getProvider throws. The status
		// is expected to carry the plug-in's id rather than the provider's.
		System.setProperty("registry.file", folder.toString());
		job(1, "install", "com.example.web", "2.1.3");
		IStatus status = run("install");
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(WinUninstallRegistry.PLUGIN_ID, status.getPlugin());
	}

	/**
	 * Adds job number of the given kind, its offering listing the bundle unless the properties, given
	 * as name and value pairs, say otherwise.
	 */
	private void job(int number, String kind, String id, String version, String... properties) {
		// runSession stops at the first missing job.N.kind, so numbers must run from 1 without
		// gaps.
		String job = "job." + number + ".";
		session.setProperty(job + "kind", kind);
		session.setProperty(job + "id", id);
		session.setProperty(job + "name", id);
		session.setProperty(job + "version", version);
		// Set before the loop, so a post.session.bundles pair in properties replaces this default.
		session.setProperty(job + "property." + WinUninstallRegistry.POST_SESSION_BUNDLES_PROPERTY, WinUninstallRegistry.PLUGIN_ID);
		// Properties must come in pairs; an odd count reads past the end.
		for (int index = 0; index < properties.length; index += 2)
			session.setProperty(job + "property." + properties[index], properties[index + 1]);
	}

	/**
	 * Runs the session with the jobs added so far, then forgets them.
	 */
	private IStatus run(String kind) {
		session.setProperty("session", kind);
		IStatus status = ExampleHost.runSession(session);
		// Removes only job entries, so the profile carries over to the next run.
		session.keySet().removeIf(key -> key.toString().startsWith("job."));
		return status;
	}

	private List<String> registry() throws IOException {
		// Throws if no session has written the file yet.
		return Files.readAllLines(folder.resolve("registry.txt"));
	}

	private static long count(List<String> registry, String key) {
		return registry.stream().filter(line -> line.startsWith(key)).count();
	}
}
