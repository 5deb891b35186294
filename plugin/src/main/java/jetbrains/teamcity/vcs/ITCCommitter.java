/*
 * Declares how a version control system takes part in a remote run. prepare stores what it needs
 * in the session context and validate checks it. doDelayedCommit commits the session's changes,
 * revert undoes local changes, and getResourceURI names a local resource in that system's terms.
 */
package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * Prepares the changes of a remote run and commits them once the run has passed.
 */
public interface ITCCommitter {

	/**
	 * The changes can not be committed as they stand.
	 */
	class ValidationException extends CoreException {
		private static final long serialVersionUID = 1L;

		/**
		 * The status carries the reason, and callers read it through getStatus as with any
		 * CoreException.
		 */
		public ValidationException(IStatus status) {
			super(status);
		}
	}

	void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException;

	IStatus validate(ITCRemoterunContext context, IProgressMonitor monitor) throws TeamException;

	void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException;

	void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;

	String getResourceURI(IResource local, IProgressMonitor monitor) throws TeamException;
}
