package jetbrains.teamcity.test;

import java.io.File;

import jetbrains.teamcity.host.HeadlessHost;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;

/**
 * Runs a test class inside the headless Eclipse runtime, started once per JVM from the test class
 * path: the class is loaded through the plug-in bundle, whose fragment the test classes are.
 */
public class OsgiRunner extends BlockJUnit4ClassRunner {
	private static Bundle ourPlugin;

	public OsgiRunner(Class<?> testClass) throws Exception {
		super(plugin().loadClass(testClass.getName()));
	}

	private static synchronized Bundle plugin() throws Exception {
		if (ourPlugin == null) {
			ourPlugin = HeadlessHost.start(System.getProperty("java.class.path").split(File.pathSeparator), "jetbrains.teamcity.core");
		}
		return ourPlugin;
	}
}
