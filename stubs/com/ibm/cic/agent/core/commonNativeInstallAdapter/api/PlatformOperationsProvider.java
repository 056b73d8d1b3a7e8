// Stand-in for the installation agent's API, written from this plug-in's calls alone. It replaces
// the Windows registry with a text file.
package com.ibm.cic.agent.core.commonNativeInstallAdapter.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A registry kept in the text file that system property "registry.file" names (by default
 * target/registry.txt): one value a line, sorted, as "view key\name type data", where the view is
 * 64 or 32. Every write or delete saves the file.
 */
public class PlatformOperationsProvider implements IPlatformOperationsProvider {

	private final Path file;

	private final SortedSet<String> values = new TreeSet<String>();

	private PlatformOperationsProvider(Path file) throws IOException {
		this.file = file;
		if (Files.exists(file))
			values.addAll(Files.readAllLines(file));
	}

	/**
	 * Reads the registry file; a missing file is an empty registry.
	 * 
	 * @throws CoreException with an ERROR status when the file cannot be read.
	 */
	public static IPlatformOperationsProvider getProvider() throws CoreException {
		Path file = Path.of(System.getProperty("registry.file", "target/registry.txt"));
		try {
			return new PlatformOperationsProvider(file);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "registry", "Cannot read the registry " + file + ": " + e));
		}
	}

	/**
	 * The process counts as administrator when it runs as root.
	 */
	public static boolean isAdministrator() {
		return "root".equals(System.getProperty("user.name"));
	}

	public boolean regWrite(String key, String name, String data, String type, int accessMask) {
		String path = getView(accessMask) + key + "\\" + name + " ";
		values.removeIf(value -> value.startsWith(path + "reg_"));
		values.add(path + type + " " + data);
		return save();
	}

	public boolean regDelete(String key, int accessMask) {
		String prefix = getView(accessMask) + key;
		values.removeIf(value -> value.startsWith(prefix));
		return save();
	}

	/**
	 * The values, one a line, as the file holds them.
	 */
	public String toString() {
		return values.isEmpty() ? "" : String.join(System.lineSeparator(), values) + System.lineSeparator();
	}

	private static String getView(int accessMask) {
		return accessMask == 256 ? "64 " : "32 ";
	}

	private boolean save() {
		try {
			if (file.getParent() != null)
				Files.createDirectories(file.getParent());
			Files.write(file, values);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
