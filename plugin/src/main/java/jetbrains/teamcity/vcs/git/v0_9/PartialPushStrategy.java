/*
 * Pushes a chosen commit instead of the whole local branch. The constructor resolves the commit id
 * and local ref given to the superclass into object ids. merge, if it succeeds, records the chosen
 * commit merged with origin's tip (the chosen commit itself when it already holds that tip), which
 * push then uses, so merge must run before push for the merge path to apply. Without
 * that merge commit, push sends either the newest merge commit between the local head and the
 * chosen commit, or the chosen commit itself.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.git.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.team.core.TeamException;

public class PartialPushStrategy extends CompletePushStrategy {
  /**
   * myCommitToPush is the commit the caller asked to push, and myLastHeadCommit is the local ref
   * as resolved at construction. myMergeCommitId stays null until merge succeeds.
   */
  private ObjectId myCommitToPush, myLastHeadCommit, myMergeCommitId;

  public PartialPushStrategy(final Repository repo, final String localRef, final String remoteRef, final String uri, final String commitId)
      throws TeamException {
    super(repo, localRef, remoteRef, uri, commitId);
    try {
      // resolve may return null when the id does not resolve; merge then skips its work and
      // returns null.
      myCommitToPush = myRepo.resolve(myLastCommitId);
      myLastHeadCommit = myRepo.resolve(myLocalRef);
    } catch (IOException e) {
      throw new TeamException(Util.createStatus(e));
    }
  }

  @Override
  protected ObjectId merge(final String message, final IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException {
    try {
      final ObjectId lastOriginCommitId = myRepo.resolve(myRemoteRef);
      if (myCommitToPush != null && lastOriginCommitId != null) {
        // Conflicts are checked for the commit to push, the one merged below, and any
        // conflicting path aborts with a CANCEL status that lists the paths.
        final String[] conflicts = GitMerger.getMergeConflict(myRepo, myCommitToPush, lastOriginCommitId, monitor);
        if (conflicts != null && conflicts.length != 0)
          throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.CANCEL,
              String.format(Messages.CompletePushStrategy_could_not_merge_pattern, Arrays.toString(conflicts))));
        // The merge joins only the chosen commit with the remote tip, leaving later local commits
        // out of what gets pushed.
        myMergeCommitId = makeMergeCommit(myCommitToPush, lastOriginCommitId, message);
        return myMergeCommitId;
      }
    } catch (final IOException e) {
      throw new TeamException(Util.createStatus(e));
    }
    // Reached when either the commit to push or the remote ref does not resolve, so push takes its
    // non-merge path.
    return null;
  }

  @Override
  protected PushResult push(final ObjectId remoteHead, final IProgressMonitor monitor) throws TeamException {
    PushResult result;
    if (myMergeCommitId != null) {
      result = super.push(myMergeCommitId, monitor);
      // After pushing, the local head is merged with the pushed commit, so the local history
      // also contains what was sent.
      makeMergeCommit(myLastHeadCommit, myMergeCommitId, Messages.PartialPushStrategy_additional_merge_commit_pattern);
      return result;
    }
    ObjectId mergeCommitId;
    // Walks from the current local head, which is resolved again here rather than taken from the
    // constructor.
    if ((mergeCommitId = findLeadingMergeCommit(myCommitToPush)) != null) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("using newest merge commit as commit base: %s", mergeCommitId));
      return super.push(mergeCommitId, monitor);
    }
    return super.push(myCommitToPush, monitor);
  }

  private ObjectId findLeadingMergeCommit(final ObjectId remoteHead) throws TeamException {
    final RevWalk walk = new RevWalk(myRepo);
    try {
      // The start point is the local ref resolved now, so commits made after construction are
      // included.
      final RevCommit headCommit = walk.parseCommit(myRepo.resolve(myLocalRef));
      final RevCommit commitToPush = walk.parseCommit(remoteHead);

      walk.markStart(headCommit);
      // Excluding the commit to push and its ancestors leaves only the commits made on top of it.
      walk.markUninteresting(commitToPush);
      for (final Iterator<RevCommit> it = walk.iterator(); it.hasNext();) {
        final RevCommit commit = it.next();
        // Returns the first commit with exactly two parents that the walk yields; octopus merges
        // with more parents are ignored.
        if (commit.getParentCount() == 2)
          return commit.toObjectId();
      }
      return null;
    } catch (final Exception e) {
      // Any parse or walk failure is wrapped, so push fails instead of silently falling back to
      // the plain commit.
      throw new TeamException(Util.createStatus(e));
    } finally {
      walk.release();
    }
  }
}
