package jetbrains.teamcity;

import java.io.IOException;

import jetbrains.teamcity.vcs.TCProvider;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's bundle activator: its log, its preference store and its remote-run provider.
 */
public class Activator extends Plugin {
	public static final String PLUGIN_ID = "jetbrains.teamcity.core"; //$NON-NLS-1$

	private static Activator plugin;

	private PreferenceStore myPreferenceStore;
	private TCProvider myProvider;

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (myProvider != null) {
			myProvider.dispose();
		}
		if (myPreferenceStore != null && myPreferenceStore.needsSaving()) {
			myPreferenceStore.save();
		}
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the plug-in's settings, kept in its state location
	 */
	public synchronized IPreferenceStore getPreferenceStore() {
		if (myPreferenceStore == null) {
			myPreferenceStore = new PreferenceStore(getStateLocation().append("preferences.ini").toOSString()); //$NON-NLS-1$
			try {
				myPreferenceStore.load();
			} catch (IOException e) {
				// no settings saved yet
			}
		}
		return myPreferenceStore;
	}

	/**
	 * @return the remote-run providers of the plug-in, created on first use
	 */
	public synchronized TCProvider getProvider() {
		if (myProvider == null) {
			myProvider = new TCProvider();
		}
		return myProvider;
	}
}
