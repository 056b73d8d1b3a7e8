package com.ibm.imcc.win.uninstall.registry;

import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IPostSessionContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.api.PostSessionExtender;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.IPlatformOperationsProvider;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider;
import com.ibm.cic.common.core.model.IOffering;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Post-session step that keeps one Uninstall registry key per profile and offering, removing and
 * rewriting it after install and uninstall sessions.
 */
public class WinUninstallRegistry extends PostSessionExtender {

	public static final String PLUGIN_ID = "com.ibm.imcc.win.uninstall.registry"; //$NON-NLS-1$

	public static final String POST_SESSION_BUNDLES_PROPERTY = "post.session.bundles"; //$NON-NLS-1$ 

	public static final String AGENT_INSTALL_LOCATION = "agent.install.location"; //$NON-NLS-1$

	public static final String CIC_BETA = "cic.beta"; //$NON-NLS-1$

	public static final String ROOT_ENTRY_ADMIN = "HKLM"; //$NON-NLS-1$

	public static final String ROOT_ENTRY_NONADMIN = "HKCU"; //$NON-NLS-1$

	public static final String REGISTRY_HIVE = "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"; //$NON-NLS-1$

	public static final String REGISTRY_HIVE_FOLDER = "IBMIM_win.uninstall.registry"; //$NON-NLS-1$

	public static final String IBMIM_EXE = "IBMIM.exe";

	public static final String OVERRIDE_REGISTRY_PROPERTY_ROOT = "win.uninstall.registry"; //$NON-NLS-1$ 

	public static final String BYPASS_WIN_UNINSTALL_REGISTRY = "bypass.win.uninstall.registry"; //$NON-NLS-1$

	public static final String OFFERING_PROP_VENDOR = "vendor.name"; //$NON-NLS-1$

	public static final String IBM_DEFAULT_URL = "http://www.ibm.com";
	
	public static final String IBM = "IBM";

	public WinUninstallRegistry() {
		super();
	}

	public IStatus runPostInstall(IPostSessionContext context, IProgressMonitor monitor) {
		return doRunPostAction(context, monitor);
	}

	public IStatus runPostUninstall(IPostSessionContext context, IProgressMonitor monitor) {
		return doRunPostAction(context, monitor);
	}

	/**
	 * For each job the old key is removed before anything is written, so no stale values survive a
	 * rewrite. Removal does not depend on the bundle property, but writing does. The first failing
	 * job ends the loop and leaves later jobs untouched.
	 */
	private IStatus doRunPostAction(IPostSessionContext context, IProgressMonitor monitor) {

		IStatus status = Status.OK_STATUS;
		
		// if any of the post conditions are true, don't write to the registry.
		if (!shouldRunBundle(context))
			return status;
		
		IAgentJob[] jobs = context.getJobs();

		// If appropriate we will write/delete the entries (current jobs)
		for (int i = 0; i < jobs.length; i++) {

			// Existing registry info is removed for every complete job that is not a modify,
			// so that any rewritten info is correct.
			if (!shouldUninstall(jobs[i]))
				continue;
			status = removeRegistryEntries(jobs[i]);
			if (!status.isOK()) {
				return status;
			}
			// Should install / modify writes registry info.
			if(!shouldRunJob(jobs[i]))
				continue;
			// We do not want to write registry info if the current job is
			// uninstalling the package.
			if (!jobs[i].isUninstall()) {
				// Defaults go in first so that override properties replace them by name.
				Map<String, String> map = getDefaultRegistryPropertiesMap(jobs[i]);
				updateMapWithOverrideProperties(jobs[i], map);
				status = writeRegistryEntries(jobs[i], map);
				if (!status.isOK())
					return status;
			}
		}

		return status;

	}
	
	private Map<String, String> getDefaultRegistryPropertiesMap(IAgentJob job) {
		
		HashMap<String, String> map = new HashMap<String, String>();

		IProfile profile = job.getAssociatedProfile();
		IOffering offering = job.getOffering();

		/* The following are "default" properties */
		String displayName = offering.getInformation().getName() + " (" + profile.getProfileId() + ")";
		String displayVersion = offering.getInformation().getVersion();
		
		map.put(UninstallRegistryConstants.REG_DISPLAYNAME, displayName);
		map.put(UninstallRegistryConstants.REG_DISPLAYVERSION, displayVersion);
		
		// A missing vendor counts as IBM. The default URLs apply only to an exact, case-sensitive
		// "IBM".
		String company = offering.getProperty(OFFERING_PROP_VENDOR);
		if (company == null) {
			company = IBM;
		}
		
		// There are elements that we have to put default values in if we are dealing with IBM.
		if(IBM.equals(company)){
			// default URLs if not specified.
			map.put(UninstallRegistryConstants.REG_HELPLINK, IBM_DEFAULT_URL);
			map.put(UninstallRegistryConstants.REG_URLUPDATEINFO, IBM_DEFAULT_URL);
			map.put(UninstallRegistryConstants.REG_URLINFOABOUT, IBM_DEFAULT_URL);
		}
		map.put(UninstallRegistryConstants.REG_PUBLISHER, company);
		map.put(UninstallRegistryConstants.REG_REGISTEREDCOMPANY, company);
 
		/* The following are "system" properties */
		String installLocation = profile.getInstallLocation();
		map.put(UninstallRegistryConstants.REG_INSTALLLOCATION, installLocation);
		// Stored as strings here; the type mapping writes these as reg_dword.
		map.put(UninstallRegistryConstants.REG_NOMODIFY, "1"); //$NON-NLS-1$
		map.put(UninstallRegistryConstants.REG_NOREPAIR, "1"); //$NON-NLS-1$
		
		/* The following are string properties that must be parsed */
		Version version = offering.getVersion();
		map.put(UninstallRegistryConstants.REG_VERSION, toHexString(version));
		map.put(UninstallRegistryConstants.REG_VERSIONMAJOR, String.valueOf(version.getMajor()));
		map.put(UninstallRegistryConstants.REG_VERSIONMINOR, String.valueOf(version.getMinor()));

		/* Set the uninstallString */
		String uninstallString =  "\"" + getIMExecutable(job).getAbsolutePath() + "\" -liveInput \"" + getUninstallResponseFileText(job) + "\""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		map.put(UninstallRegistryConstants.REG_UNINSTALLSTRING, uninstallString);
		
		return map;
	}
	
	/**
	 * Offering properties named "win.uninstall.registry.<Name>" set value <Name>. For example,
	 * "win.uninstall.registry.helplink" sets HelpLink as reg_expand_sz. The trimmed name is used
	 * for matching, but the value is read through the untrimmed name.
	 */
	private void updateMapWithOverrideProperties(IAgentJob job, Map<String, String> map) {

		IOffering offering = job.getOffering();
		String[] offPropNames = offering.getPropertyNames();
		for (int i = 0; i < offPropNames.length; i++) {
			String property = offPropNames[i].trim();
			if (property.startsWith(OVERRIDE_REGISTRY_PROPERTY_ROOT + ".")) {
				String registryEntry = property.substring(OVERRIDE_REGISTRY_PROPERTY_ROOT.length() + 1);
				map.put(UninstallRegistryConstants.getKnownRegistryName(registryEntry), offering.getProperty(offPropNames[i]));
			}
		}
	}
	
	/**
	 * Session-wide checks. If any fails, no job is touched, not even for removal.
	 */
	private boolean shouldRunBundle(IPostSessionContext context) {
		if(!isIMInstalled(context)) return false;
		if(bypassRegistryCreation()) return false;
		if(!isWindows()) return false;
		return true;
	}

	/**
	 * Modify jobs and incomplete jobs leave the existing key as it is.
	 */
	private boolean shouldUninstall(IAgentJob job) {
		if (job.isModify())
			return false;
		if (!jobComplete(job))
			return false;

		return true;
	}
	
	private boolean shouldRunJob(IAgentJob job) {
		// If this property isn't found, we don't want to write any information to
		// the registry
		if (!checkForWinUninstallRegistryBundle(job.getOffering().getProperty(POST_SESSION_BUNDLES_PROPERTY)))
			return false;
		return true;
	}
	
	/**
	 * This method will determine if the "bypass.win.uninstall.registry" property
	 * has been set (through system property) as either "true" or "false". If set to
	 * "true", it will bypass the registry tasks. This method will return true or
	 * false depending on whether the property has been set.
	 * 
	 * @return <code>true</code> if set to true, <code>false</code> if not set or set
	 *         to false.
	 */
	private boolean bypassRegistryCreation() {
		// Only "true", ignoring case and surrounding whitespace, bypasses. Any other value does
		// not.
		String bypass = System.getProperty(BYPASS_WIN_UNINSTALL_REGISTRY);
		if (bypass != null && bypass.trim().equalsIgnoreCase("true"))
			return true;
		return false;

	}
	
	/**
	 * This method determines if the operating system is Windows. If so, it will
	 * return <code>true</code>. Otherwise, it will return <code>false</code>.
	 * 
	 * @return <code>true</code> if the operating system is Windows.
	 */
	private boolean isWindows() {
		return "win32".equals(Platform.getOS());
	}

	/**
	 * This method determines if IM is installed on this system by checking whether
	 * the session profile records the agent install location.
	 * 
	 * @param context The post session context currently being worked on.
	 * @return <code>true</code> if the agent install location is known.
	 */
	private boolean isIMInstalled(IPostSessionContext context) {
		IProfile prof = context.getProfile();
		String installLocation = (String) prof.getData(AGENT_INSTALL_LOCATION);
		if (installLocation == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * This method determines whether the given job is complete: an uninstall job
	 * always is, otherwise the job's offering must be in the profile with the same
	 * version.
	 */
	private boolean jobComplete(IAgentJob job) {
		if (job.isUninstall()) {
			// an uninstall is always complete
			return true;
		} else {
			IProfile profile = job.getAssociatedProfile();
			IOffering jobOffering = job.getOffering();
			if (jobOffering == null) {
				// if current job's offering is null, then it's not complete.
				return false;
			}
			// A version mismatch means the profile does not hold this job's version, so the job
			// counts as incomplete.
			IOffering profileOffering = profile.findOffering(jobOffering.getIdentity().getId());
			if (profileOffering != null) {
				if (jobOffering.getVersion().equals(profileOffering.getVersion())) {
					// The offering identified for this specific job does exist in the
					// profile AND its version on the profile equals this job's
					// version. That means the job is complete.
					return true;
				} else {
					return false;
				}
			} else {
				// can't find the offering on the profile. Job is not complete.
				return false;
			}
		}
	}

	/**
	 * This method determines whether the specified bundles list is not null and
	 * contains the bundle <code>com.ibm.imcc.win.uninstall.registry</code>. If so,
	 * return <code>true</code>, otherwise it will return <code>false</code>.
	 * 
	 * @return <code>true</code> if the bundle list is not null and contains this
	 *         bundle.
	 */
	private boolean checkForWinUninstallRegistryBundle(String bundleListStr) {
		if (bundleListStr == null)
			return false;
		// Entries are comma-separated and may carry a ":"-suffix. Only the part before the first
		// colon is compared. For example, "a.b, com.ibm.imcc.win.uninstall.registry:1.0" matches.
		String[] bundleStrs = bundleListStr.split(",");
		for (int i = 0; i < bundleStrs.length; i++) {
			String bundleStr = bundleStrs[i].trim();
			if (bundleStr.length() == 0)
				continue;
			String[] bundleSegments = bundleStr.split(":");
			String bundleId = bundleSegments[0];
			if (bundleId.equalsIgnoreCase(PLUGIN_ID))
				return true;
		}
		return false;
	}

	private boolean isAdministrator() {
		return PlatformOperationsProvider.isAdministrator();
	}

	/**
	 * Unset gives an empty suffix, so the key name then has no beta marker.
	 */
	private static String getBetaProperty() {
		String betaProperty = System.getProperty(CIC_BETA);
		if (betaProperty == null) {
			betaProperty = "";
		}
		return betaProperty.trim();
	}

	/**
	 * The registry view follows the profile's bitness, so removal and writing for the same profile
	 * reach the same view.
	 */
	private int getAccessMask(IProfile profile) {
		// 64-bit or 32-bit registry view
		if (profile.is64bit()) {
			return 256;
		} else {
			return 512;
		}
	}

	/**
	 * Decided by the current process's rights, so a key written with one privilege level is
	 * removed only when a later session has the same level.
	 */
	private String getRegistryRootEntry() {
		if (isAdministrator()) {
			return ROOT_ENTRY_ADMIN;
		} else {
			return ROOT_ENTRY_NONADMIN;
		}
	}

	private File getIMExecutable(IAgentJob job) {
		IProfile profile = job.getAssociatedProfile();
		String installLocation = (String) profile.getData(AGENT_INSTALL_LOCATION);
		return new File(installLocation, IBMIM_EXE);
	}

	private String getUninstallResponseFileText(IAgentJob job) {
		IProfile profile = job.getAssociatedProfile();
		IOffering offeringBeingUninstalled = job.getOffering();

		return "<agent-input><uninstall><offering" + " profile='" + profile.getProfileId() + "'"
				+ " id='" + offeringBeingUninstalled.getIdentity().getId() + "'" + "/></uninstall></agent-input>";
	}

	/**
	 * With no beta property, an admin session gives
	 * HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\IBMIM_win.uninstall.registry_<profile>_<offering>.
	 * Writing and removal must build this identically.
	 */
	private String getRegistryHive(IAgentJob job) {
		String registryRootEntry = getRegistryRootEntry();
		String profileId = job.getAssociatedProfile().getProfileId();
		String offeringId = job.getOffering().getIdentity().getId();
		String betaProperty = getBetaProperty();

		return registryRootEntry + REGISTRY_HIVE + REGISTRY_HIVE_FOLDER + betaProperty + "_" + profileId + "_"
				+ offeringId;
	}

	/**
	 * Version 8.5.12 gives "0x000805000C". Major and minor keep their low 8 bits and micro its low
	 * 16, so a major of 300 becomes "2C".
	 */
	private String toHexString(Version version) {
		String majorVersion = String.format("%02X", version.getMajor() & 0xFF); //$NON-NLS-1$
		String minorVersion = String.format("%02X", version.getMinor() & 0xFF); //$NON-NLS-1$
		String microVersion = String.format("%04X", version.getMicro() & 0xFFFF); //$NON-NLS-1$
		return "0x00" + majorVersion + minorVersion + microVersion; //$NON-NLS-1$
	}

	/**
	 * Once the provider is found this returns OK; individual regWrite calls do not change the
	 * status.
	 */
	private IStatus writeRegistryEntries(IAgentJob job, Map<String, String> propertiesMap) {
		// get the platformOperationsProvider
		IPlatformOperationsProvider provider = null;
		try {
			provider = PlatformOperationsProvider.getProvider();
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage());
		}

		// use that provider to write the registry entries
		int accessMask = getAccessMask(job.getAssociatedProfile());
		String hive = getRegistryHive(job);

		// for each of the registry entries/values we want to write:
		for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
			provider.regWrite(hive, entry.getKey(), entry.getValue(),
					UninstallRegistryConstants.getUninstallRegistryType(entry.getKey()), accessMask);
		}
		return Status.OK_STATUS;
	}

	private IStatus removeRegistryEntries(IAgentJob job) {
		IPlatformOperationsProvider provider = null;
		try {
			provider = PlatformOperationsProvider.getProvider();
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage());
		}

		// use that provider to delete old registry entries
		int accessMask = getAccessMask(job.getAssociatedProfile());
		String hive = getRegistryHive(job);

		// Be sure to end registry hive at a '\' or you could delete too much.
		provider.regDelete(hive + '\\', accessMask);
		return Status.OK_STATUS;
	}
}
