/*
 * On construction, creates the Git remote-run provider and, from it, the joined change-set
 * manager; dispose releases each provider in turn.
 */
package jetbrains.teamcity.vcs;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;
import jetbrains.teamcity.vcs.git.v0_9.GitRemoterunProvider;

/**
 * The plug-in's remote-run providers and the change-set manager that joins theirs.
 */
public class TCProvider {
	private final IRemoteRunProvider[] myProviders = { new GitRemoterunProvider() };
	/**
	 * This field must stay below myProviders, because field initializers run in textual order and
	 * the manager reads that array.
	 */
	private final TCWorkspaceChangeSetManager myChangeSetManager = new TCWorkspaceChangeSetManager(myProviders);

	public TCWorkspaceChangeSetManager getChangeSetManager() {
		return myChangeSetManager;
	}

	public void dispose() {
		for (IRemoteRunProvider provider : myProviders) {
			provider.dispose();
		}
	}
}
