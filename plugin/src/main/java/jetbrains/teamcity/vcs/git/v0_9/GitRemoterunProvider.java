/*
 * Provides the Git subscriber and change set manager to the remote-run framework only when the
 * installed EGit bundle is version 0.9.3 or later. Both objects are created lazily on first
 * request, cached and disposed together. While the check fails, both getters return null.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.egit.core.Activator;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class GitRemoterunProvider implements IRemoteRunProvider {
	private GitSubscriber mySubscriber;
	private GitChangeSetManager myChangesetManager;
	/**
	 * Cached result of the version check, shared by all instances; it is null until the first
	 * call.
	 */
	private static Boolean active;

	public ActiveChangeSetManager createChangeSetManager(
			ActiveChangeSet defaultChangeset) {
		if (myChangesetManager == null) {
			if (isActive()) {
				// The default change set is handed over, but GitChangeSetManager does not keep it.
				myChangesetManager = new GitChangeSetManager(this
						.getSubscriber(), defaultChangeset);
			}
		}
		return myChangesetManager;
	}

	public void dispose() {
		if (myChangesetManager != null) {
			myChangesetManager.dispose();
		}
		if (mySubscriber != null) {
			mySubscriber.dispose();
		}
	}

	@Nullable
	public Subscriber getSubscriber() {
		if (mySubscriber == null) {
			if (isActive()) {
				mySubscriber = GitSubscriber.getInstance();
			}
		}
		return mySubscriber;
	}

	/**
	 * @return <code>true</code> if the provider is applicable to the
	 *         environment
	 */
	public boolean isActive() {
		return isAvailable();
	}

	public static boolean isAvailable() {
		if (null == active) {
			// Check required classes exists
			Class<Activator> requiredClass = Activator.class;
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", //$NON-NLS-1$
					String.format("%s: Required class found: %s", //$NON-NLS-1$
							GitRemoterunProvider.class.getName(),
							requiredClass.getName()));

			Bundle bundle = Activator.getDefault().getBundle();
			Version version = Util.getBundleVersion(bundle);
			Version lowest = new Version(0, 9, 3);

			// Example: 0.9.2 gives false, while 0.9.3 and 0.10.0 give true.
			active = version.compareTo(lowest) >= 0;
		}

		return active;
	}
}
