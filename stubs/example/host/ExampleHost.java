// Example host: plays the installation agent's part for one session file, and no more.
package example.host;

import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IPostSessionContext;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.agent.core.commonNativeInstallAdapter.api.PlatformOperationsProvider;
import com.ibm.cic.common.core.model.IOffering;
import com.ibm.imcc.win.uninstall.registry.WinUninstallRegistry;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.eclipse.core.internal.runtime.PlatformActivator;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs WinUninstallRegistry after the session that a properties file describes, then prints the
 * returned status and every value of the registry.
 */
public class ExampleHost {

	private static Framework framework;

	public static void main(String[] arguments) throws Exception {
		Properties session = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(arguments[0]))) {
			session.load(reader);
		}
		startPlatform();
		System.out.println(runSession(session));
		try {
			System.out.print(PlatformOperationsProvider.getProvider());
		} catch (CoreException e) {
			System.out.println(e.getMessage());
		}
		framework.stop();
	}

	/**
	 * Starts an Equinox framework with "osgi.os" from the system property of that name, else
	 * win32, and the Eclipse runtime on it. Later calls in the same JVM do nothing.
	 */
	public static synchronized void startPlatform() throws Exception {
		if (framework != null)
			return;
		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put("osgi.os", System.getProperty("osgi.os", "win32"));
		configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(configuration);
		framework.start();
		new PlatformActivator().start(framework.getBundleContext());
	}

	/**
	 * Builds the profile, offerings and jobs of a session as the file gives them and calls the
	 * plug-in as the agent would: runPostUninstall for session=uninstall, else runPostInstall.
	 */
	public static IStatus runSession(Properties session) {
		IProfile profile = new Profile(session);
		List<IAgentJob> jobs = new ArrayList<IAgentJob>();
		for (int number = 1; session.containsKey("job." + number + ".kind"); number++) {
			String job = "job." + number + ".";
			Map<String, String> properties = new HashMap<String, String>();
			for (String name : session.stringPropertyNames()) {
				if (name.startsWith(job + "property."))
					properties.put(name.substring((job + "property.").length()), session.getProperty(name));
			}
			IOffering offering = new Offering(session.getProperty(job + "id"), session.getProperty(job + "name"),
					session.getProperty(job + "version"), properties);
			jobs.add(new Job(session.getProperty(job + "kind"), profile, offering));
		}
		IPostSessionContext context = new Context(jobs.toArray(new IAgentJob[0]), profile);
		WinUninstallRegistry plugin = new WinUninstallRegistry();
		if ("uninstall".equals(session.getProperty("session")))
			return plugin.runPostUninstall(context, new NullProgressMonitor());
		return plugin.runPostInstall(context, new NullProgressMonitor());
	}

	/**
	 * The profile's id, location and bitness, its data ("profile.data.<key>") and the offerings it
	 * holds after the session ("profile.offering.<id>=<version>").
	 */
	record Profile(Properties session) implements IProfile {

		public String getProfileId() {
			return session.getProperty("profile.id");
		}

		public String getInstallLocation() {
			return session.getProperty("profile.installLocation");
		}

		public Object getData(String key) {
			return session.getProperty("profile.data." + key);
		}

		public IOffering findOffering(String id) {
			String version = session.getProperty("profile.offering." + id);
			return version == null ? null : new Offering(id, id, version, Map.of());
		}

		public boolean is64bit() {
			return Boolean.parseBoolean(session.getProperty("profile.64bit"));
		}
	}

	record Offering(String id, String name, String version, Map<String, String> properties) implements IOffering {

		public IInformation getInformation() {
			return new IInformation() {

				public String getName() {
					return name;
				}

				public String getVersion() {
					return version;
				}
			};
		}

		public IIdentity getIdentity() {
			return () -> id;
		}

		public Version getVersion() {
			return Version.parseVersion(version);
		}

		public String getProperty(String name) {
			return properties.get(name);
		}

		public String[] getPropertyNames() {
			return properties.keySet().toArray(new String[0]);
		}
	}

	/**
	 * A job of kind install, uninstall or modify.
	 */
	record Job(String kind, IProfile profile, IOffering offering) implements IAgentJob {

		public IProfile getAssociatedProfile() {
			return profile;
		}

		public IOffering getOffering() {
			return offering;
		}

		public boolean isUninstall() {
			return "uninstall".equals(kind);
		}

		public boolean isModify() {
			return "modify".equals(kind);
		}
	}

	record Context(IAgentJob[] jobs, IProfile profile) implements IPostSessionContext {

		public IAgentJob[] getJobs() {
			return jobs;
		}

		public IProfile getProfile() {
			return profile;
		}
	}
}
