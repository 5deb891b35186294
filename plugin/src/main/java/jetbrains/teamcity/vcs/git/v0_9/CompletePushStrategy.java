/*
 * Merges a local commit with a remote-tracking commit and pushes the result to a remote
 * repository. The constructor fixes the repository, both refs, the target URI and a commit id. The
 * public push(String, ...) calls merge, which resolves both refs and hands them to
 * makeMergeCommit, and the resulting commit id goes to push(ObjectId, ...). makeMergeCommit merges
 * through the work tree when the local commit is the checked-out HEAD, and otherwise builds the
 * merge commit in memory. Failures leave the class as TeamException.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.git.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.InvalidMergeHeadsException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.NoMessageException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ThreeWayMerger;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.team.core.TeamException;

/**
 * Execute a complete push with merge strategy.
 */
class CompletePushStrategy {
	/**
	 * Ref whose resolved commit is the local side of the merge; it is also the ref name updated on
	 * the remote by the push.
	 */
	protected final String myLocalRef;
	protected final String myUriStr;
	protected final String myLastCommitId;
	protected final String myRemoteRef;
	protected final Repository myRepo;
	protected URIish myTargetUri;

	public CompletePushStrategy(Repository repo, String localRef,
			String remoteRef, String uri, String commitId) throws TeamException {
		myRepo = repo;
		myLocalRef = localRef;
		myRemoteRef = remoteRef;
		myUriStr = uri;
		myLastCommitId = commitId;

		try {
			// The URI is parsed once here, so a malformed address fails at construction rather
			// than during a push.
			myTargetUri = new URIish(myUriStr);
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	protected ObjectId merge(String comment, IProgressMonitor monitor)
			throws TeamException, ITCCommitter.ValidationException {
		try {
			// Both refs are resolved at call time, and any failure, including an unresolvable ref,
			// is rethrown as TeamException.
			return makeMergeCommit(myRepo.resolve(myLocalRef), myRepo
					.resolve(myRemoteRef), comment);
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	protected ObjectId makeMergeCommit(ObjectId headCommit,
			ObjectId originCommit, String comment) throws TeamException {
		try {
			// Only a commit equal to the checked-out HEAD is merged through MergeCommand, which
			// updates the work tree and HEAD; any other commit goes to the in-memory merge, so the
			// checked-out branch stays untouched.
			if (!headCommit.equals(myRepo.resolve(Constants.HEAD)))
				return makeInCoreMergeCommit(headCommit, originCommit, comment);
		} catch (IOException e) {
			throw new TeamException(Util.createStatus(e));
		}
		MergeCommand merge = new Git(myRepo).merge();
		merge.include(comment, originCommit);

		try {
			// A non-empty conflict map becomes a status tree with one child per file and one
			// grandchild per conflicting chunk, and that tree is thrown.
			MergeResult result = merge.call();
			Map<String, int[][]> allConflicts = result.getConflicts();
			if (null != allConflicts && !allConflicts.isEmpty()) {
				// The summary starts at OK severity; adding the ERROR children raises it, so the
				// thrown status reports an error.
				MultiStatus summaryConflictStatus = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, //$NON-NLS-1$
						Messages.CompletePushStrategy_merge_failed_error_message, null);

				for (String path : allConflicts.keySet()) {
					MultiStatus fileConflictStatus = new MultiStatus("jetbrains.teamcity.core", IStatus.ERROR, //$NON-NLS-1$
							String.format(Messages.CompletePushStrategy_conflict_in_error_message, path), null);
					summaryConflictStatus.add(fileConflictStatus);

					int[][] c = allConflicts.get(path);
					for (int i = 0; i < c.length; ++i) {
						StringBuilder chunkConflicts = new StringBuilder(String.format(Messages.CompletePushStrategy_conflicting_chunk_error_message, i));
						for (int j = 0; j < c[i].length - 1; ++j) {
							if (c[i][j] >= 0) {
								chunkConflicts.append("\n").append(String
										.format(Messages.CompletePushStrategy_chink_conflicting_error_message,
												result.getMergedCommits()[j], c[i][j]));
							}
						}
						fileConflictStatus.add(Util.createStatus(IStatus.ERROR,
								chunkConflicts.toString()));
					}
				}
				throw new TeamException(summaryConflictStatus);
			} else {
				// Without conflicts, the new head of the merge is the commit to push.
				return result.getNewHead();
			}
		} catch (NoHeadException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (ConcurrentRefUpdateException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (CheckoutConflictException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (InvalidMergeHeadsException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (WrongRepositoryStateException e) {
			throw new TeamException(Util.createStatus(e));
		} catch (NoMessageException e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	/**
	 * Merges a commit that is not the checked-out HEAD with origin's tip, touching neither the work
	 * tree nor any ref.
	 */
	private ObjectId makeInCoreMergeCommit(ObjectId headCommit,
			ObjectId originCommit, String comment) throws IOException, TeamException {
		RevWalk walk = new RevWalk(myRepo);
		try {
			// If origin is already an ancestor of head, head itself is returned and no commit is
			// created.
			if (walk.isMergedInto(walk.parseCommit(originCommit), walk.parseCommit(headCommit)))
				return headCommit;
		} finally {
			walk.release();
		}
		// The merger is created in-core (the true argument), so the merged tree is written only to
		// the object database.
		ThreeWayMerger merger = MergeStrategy.RESOLVE.newMerger(myRepo, true);
		if (!merger.merge(headCommit, originCommit))
			throw new TeamException(Util.createStatus(IStatus.ERROR,
					Messages.CompletePushStrategy_merge_failed_error_message));
		CommitBuilder commit = new CommitBuilder();
		commit.setTreeId(merger.getResultTreeId());
		commit.setParentIds(headCommit, originCommit);
		commit.setMessage(comment);
		// Author and committer both come from the repository's configured identity, and head is
		// the first parent.
		commit.setAuthor(new PersonIdent(myRepo));
		commit.setCommitter(commit.getAuthor());
		ObjectInserter inserter = myRepo.newObjectInserter();
		try {
			ObjectId commitId = inserter.insert(commit);
			// Flushing makes the commit object readable before its id is pushed; no local ref is
			// moved, so the push is what makes the commit reachable.
			inserter.flush();
			return commitId;
		} finally {
			inserter.release();
		}
	}

	protected PushResult push(ObjectId commitId, IProgressMonitor monitor)
			throws TeamException {
		try {
			EclipseGitProgressTransformer gitSubMonitor = new EclipseGitProgressTransformer(
					monitor);
			RemoteConfig config = GitUtils.getConfig(myRepo);
			Collection<RefSpec> fetchSpecs = null;
			
			if (config != null) {
				fetchSpecs = config.getFetchRefSpecs();
			}
			
			RefSpec spec = new RefSpec(
					String.format("+%s:%s", commitId.name(), myLocalRef)); //$NON-NLS-1$
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", //$NON-NLS-1$
					String.format("Pushing RefSpec('%s')", spec)); //$NON-NLS-1$

			// The fetch specs, which stay null when the repository has no remote configuration,
			// let the computed updates name the tracking ref to refresh after the push.
			Collection<RemoteRefUpdate> refUpdates = Transport
					.findRemoteRefUpdatesFor(myRepo, Collections
							.singletonList(spec), fetchSpecs);
			Transport transport = Transport.open(myRepo, myTargetUri);
			if (config != null)
				transport.applyConfig(config);
			transport.setDryRun(false);
			return transport.push(gitSubMonitor, refUpdates);
		} catch (Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	public PushResult push(String comment, IProgressMonitor monitor)
			throws TeamException, ITCCommitter.ValidationException, IOException {
		// The merge must come first, since its result is the only commit pushed.
		ObjectId mergeCommitId = merge(comment, monitor);
		return push(mergeCommitId, monitor);

	}
}
