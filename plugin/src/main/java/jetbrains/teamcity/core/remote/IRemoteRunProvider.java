package jetbrains.teamcity.core.remote;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * The support of one version control system for remote runs.
 */
public interface IRemoteRunProvider {
	ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset);

	Subscriber getSubscriber();

	boolean isActive();

	void dispose();
}
