/*
 * Builds one change-set manager per active provider at construction, passing null as the default
 * change set. Inactive providers contribute none, so the list can be empty.
 */
package jetbrains.teamcity.vcs;

import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * Joins the change-set managers of the active remote-run providers.
 */
public class TCWorkspaceChangeSetManager {
	private final List<ActiveChangeSetManager> myManagers = new ArrayList<ActiveChangeSetManager>();

	public TCWorkspaceChangeSetManager(IRemoteRunProvider... providers) {
		for (IRemoteRunProvider provider : providers) {
			if (provider.isActive()) {
				myManagers.add(provider.createChangeSetManager(null));
			}
		}
	}

	/**
	 * Returns the live list itself, not a copy.
	 */
	public List<ActiveChangeSetManager> managers() {
		return myManagers;
	}
}
