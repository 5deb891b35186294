/*
 * Declares one repository's operations: the sync state of a single file, and a tree of sync states
 * under a folder to a given depth. It also commits with a comment using the session's remote-run
 * context, reporting failure through TeamException or ValidationException.
 */
package jetbrains.teamcity.vcs.git;

import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.vcs.ITCCommitter;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * The outgoing changes of one repository, and their commit.
 */
public interface ITCTeamProvider {
	SyncInfo status(IFile file, IProgressMonitor monitor) throws TeamException;

	SyncInfoTree tree(IContainer folder, int depth, IProgressMonitor monitor) throws TeamException;

	IStatus commit(ITCRemoterunContext context, String comment, IProgressMonitor monitor) throws TeamException,
			ITCCommitter.ValidationException;
}
