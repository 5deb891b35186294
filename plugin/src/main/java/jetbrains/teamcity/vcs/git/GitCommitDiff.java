package jetbrains.teamcity.vcs.git;

import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * The diff of a file or folder as part of one pending commit.
 */
public class GitCommitDiff extends ThreeWayDiff {

	public GitCommitDiff(ActiveChangeSetManager manager, ThreeWayDiff delegate, GitCommit commit) {
		super(delegate.getLocalChange(), delegate.getRemoteChange());
	}
}
