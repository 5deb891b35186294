package jetbrains.teamcity.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's host, headless: starts an Eclipse runtime with the OSGi bundles of the class path,
 * then runs the example inside the plug-in on the Git working tree named by the arguments. It runs
 * outside the framework, from the class path; the tests' runner starts the runtime through it too,
 * and JUnit's packages are delegated to the class path so that the tests share them.
 */
public class HeadlessHost {

	public static void main(String[] args) throws Exception {
		Bundle plugin = start(System.getProperty("java.class.path").split(File.pathSeparator), "jetbrains.teamcity.core");
		try {
			plugin.loadClass("jetbrains.teamcity.host.PendingCommitsExample").getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/**
	 * Starts the runtime with the OSGi bundles among the paths, in a fresh temp workspace.
	 * 
	 * @return the bundle of that name
	 */
	public static Bundle start(String[] classPath, String name) throws Exception {
		File area = Files.createTempDirectory("eclipse").toFile();
		StringBuilder bundles = new StringBuilder();
		for (String path : classPath) {
			File file = new File(path);
			Manifest manifest = manifest(file);
			String symbolicName = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			symbolicName = symbolicName == null ? null : symbolicName.split(";")[0].trim();
			if (symbolicName == null && path.contains("jsch")) {
				file = wrapJsch(file, new File(area, "com.jcraft.jsch.jar"));
			} else if (symbolicName == null || symbolicName.equals("org.eclipse.osgi") || symbolicName.equals("org.eclipse.team.ui")) {
				continue; // no bundle, the framework itself, or the workbench part that can't run headless
			}
			boolean fragment = manifest != null && manifest.getMainAttributes().getValue("Fragment-Host") != null;
			bundles.append(bundles.length() == 0 ? "" : ",").append("reference:file:").append(file.getAbsolutePath())
					.append(fragment ? "" : "@start");
		}
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.bundles", bundles.toString());
		props.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		props.put("osgi.install.area", area.toURI().toString());
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		props.put("org.osgi.framework.bootdelegation", "org.junit.*,junit.*,org.hamcrest.*");
		props.put("osgi.parentClassloader", "app");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (Bundle bundle : context.getBundles()) {
			if (name.equals(bundle.getSymbolicName())) {
				bundle.start();
				return bundle;
			}
		}
		throw new IllegalStateException(name + " is not installed");
	}

	private static Manifest manifest(File file) throws IOException {
		if (file.isDirectory()) {
			File mf = new File(file, "META-INF/MANIFEST.MF");
			if (!mf.isFile())
				return null;
			try (InputStream in = new FileInputStream(mf)) {
				return new Manifest(in);
			}
		}
		try (JarFile jar = new JarFile(file)) {
			return jar.getManifest();
		}
	}

	/**
	 * JGit 1.3 requires a bundle com.jcraft.jsch, which no jar on Maven Central is: the jsch
	 * jar's entries go into a new jar with that bundle's headers.
	 */
	private static File wrapJsch(File jar, File target) throws IOException {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", "com.jcraft.jsch");
		main.putValue("Bundle-Version", "0.1.55");
		main.putValue("Export-Package", "com.jcraft.jsch;version=0.1.55");
		try (JarInputStream in = new JarInputStream(new FileInputStream(jar));
				JarOutputStream out = new JarOutputStream(new FileOutputStream(target), manifest)) {
			for (JarEntry entry; (entry = in.getNextJarEntry()) != null;) {
				out.putNextEntry(new JarEntry(entry.getName()));
				in.transferTo(out);
			}
		}
		return target;
	}
}
