/*
 * Adds the JGit repository the commit was read from to the shared Git commit change set;
 * GitChangeSetManager passes that repository to diff collection for the commit.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

public class GitCommit extends jetbrains.teamcity.vcs.git.GitCommit {
	private final Repository myGitRepo;
    
    public GitCommit(ActiveChangeSetManager manager, Repository repo, RevCommit commit, RefSpec spec) {
    	super(manager, commit, spec);
    	myGitRepo = repo;
    }

	public Repository getGitRepo() {
		return myGitRepo;
	}

}
