/*
 * Maps registry value names taken from properties onto the standard Windows uninstall-entry names,
 * and picks the registry value type to write for each name. getKnownRegistryName fixes the letter
 * case so that getUninstallRegistryType, which matches case-sensitively, can recognize the name.
 */
package com.ibm.imcc.win.uninstall.registry;

public class UninstallRegistryConstants {

	public static final String REG_COMMENTS = "Comments";
	public static final String REG_CONTACT = "Contact";
	public static final String REG_DISPLAYNAME = "DisplayName";
	public static final String REG_DISPLAYICON = "DisplayIcon";
	public static final String REG_DISPLAYVERSION = "DisplayVersion";
	public static final String REG_ESTIMATEDSIZE = "EstimatedSize";
	public static final String REG_HELPLINK = "HelpLink";
	public static final String REG_HELPTELEPHONE = "HelpTelephone";
	public static final String REG_INSTALLDATE = "InstallDate";
	public static final String REG_INSTALLLOCATION = "InstallLocation";
	public static final String REG_LANGUAGE = "Language";
	public static final String REG_LOGFILE = "LogFile";
	public static final String REG_NOMODIFY = "NoModify";
	public static final String REG_NOREPAIR = "NoRepair";
	public static final String REG_PUBLISHER = "Publisher";
	public static final String REG_README = "Readme";
	public static final String REG_REGISTEREDCOMPANY = "RegCompany";
	public static final String REG_REGISTEREDOWNER = "RegOwner";
	public static final String REG_UNINSTALLSTRING = "UninstallString";
	public static final String REG_URLINFOABOUT = "URLInfoAbout";
	public static final String REG_URLUPDATEINFO = "URLUpdateInfo";
	public static final String REG_VERSION = "Version";
	public static final String REG_VERSIONMAJOR = "VersionMajor";
	public static final String REG_VERSIONMINOR = "VersionMinor";

	/**
	 * Lookup stops at the first case-insensitive match. No two names here differ only in case, so
	 * the order of the entries does not affect the result.
	 */
	protected static final String[] KNOWN_UNINSTALL_REGISTRY_ENTRIES = { REG_COMMENTS, REG_CONTACT, REG_DISPLAYNAME,
			REG_DISPLAYICON, REG_DISPLAYVERSION, REG_ESTIMATEDSIZE, REG_HELPLINK, REG_HELPTELEPHONE, REG_INSTALLDATE, REG_INSTALLLOCATION,
			REG_LANGUAGE, REG_LOGFILE, REG_NOMODIFY, REG_NOREPAIR, REG_PUBLISHER,
			REG_REGISTEREDCOMPANY, REG_REGISTEREDOWNER, REG_README, REG_UNINSTALLSTRING, REG_URLINFOABOUT, REG_URLUPDATEINFO, REG_VERSION,
			REG_VERSIONMAJOR, REG_VERSIONMINOR };

	/**
	 * Returns the canonical spelling of a known name, for example "helplink" becomes "HelpLink". A
	 * null argument matches nothing and comes back as null.
	 */
	public static String getKnownRegistryName(String regFromProperty) {
		for (String regEntry : KNOWN_UNINSTALL_REGISTRY_ENTRIES) {
			if (regEntry.equalsIgnoreCase(regFromProperty))
				return regEntry;
		}
		// Unknown names pass through unchanged, for example "Foo" stays "Foo".
		return regFromProperty;
	}
	
	/**
	 * The name must be non-null and spelled exactly, so an unnormalized "estimatedsize" falls
	 * through to reg_sz.
	 */
	public static String getUninstallRegistryType(String registryName) {
		if (registryName.equals(REG_ESTIMATEDSIZE) || registryName.equals(REG_LANGUAGE) || registryName.equals(REG_NOMODIFY)
				|| registryName.equals(REG_NOREPAIR) || registryName.equals(REG_VERSION) || registryName.equals(REG_VERSIONMAJOR)
				|| registryName.equals(REG_VERSIONMINOR)) {
			return "reg_dword";
		} else if (registryName.equals(REG_DISPLAYICON) || registryName.equals(REG_HELPLINK)) {
			return "reg_expand_sz";
		} else {
			// Every other name, including any unknown custom name, is written as a plain string
			// value.
			return "reg_sz";
		}
	}
}
