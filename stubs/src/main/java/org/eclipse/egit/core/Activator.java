/*
 * Stand-in for EGit's bundle activator (EGit is served by no registry): gives the plug-in the
 * EGit bundle, whose Bundle-Version the plug-in checks.
 */
package org.eclipse.egit.core;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
	private static Activator plugin;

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
		plugin = null;
		super.stop(context);
	}
}
