/*
 * Predicts which paths two commits would both touch when merged. getMergeConflict finds their
 * newest common ancestor with findCommonParent. It gathers the paths each side changed since that
 * ancestor with collectChanges and returns the sorted intersection; with no common ancestor it
 * returns null. Only files in accessible Git projects of the workspace are considered.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import com.jetbrains.teamcity.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import jetbrains.teamcity.vcs.git.GitDiff;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.TeamException;

public class GitMerger {
	static String[] getMergeConflict(Repository repo, ObjectId first,
			ObjectId second, IProgressMonitor monitor) throws TeamException {
		// A TreeSet keeps the returned paths sorted and free of repeats.
		TreeSet<String> conflicts = new TreeSet<String>();
		RevWalk walk = new RevWalk(repo);
		walk.reset();
		try {
			ObjectId ancestor = findCommonParent(walk, walk
					.parseCommit(first), walk.parseCommit(second));
			// A null ancestor ends the check with a null result rather than an empty array.
			if (null != ancestor) {
				Collection<String> firstBranchChanges = collectChanges(repo,
						first, ancestor, monitor);
				Collection<String> secondBranchChanges = collectChanges(repo,
						second, ancestor, monitor);

				Collection<String> intersect = Util.intersect(
						firstBranchChanges, secondBranchChanges);
				conflicts.addAll(intersect);
			} else
				return null;

			return conflicts.toArray(new String[conflicts.size()]);
		} catch (IOException e) {
			throw new TeamException(jetbrains.teamcity.core.Util.createStatus(e));
		} finally {
			walk.release();
		}

	}

	private static Collection<String> collectChanges(Repository repo,
			ObjectId first, ObjectId ancestor, IProgressMonitor monitor)
			throws TeamException {
		RevWalk walk = new RevWalk(repo);
		try {
			// Limits diff collection to accessible projects that have Git data.
			HashSet<IResource> projects = new HashSet<IResource>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot()
					.getProjects()) {
				if (project.isAccessible()
						&& GitProjectData.get(project) != null) {
					projects.add(project);
				}
			}
			HashSet<String> out = new HashSet<String>();
			IResource[] roots = projects.toArray(new IResource[projects.size()]);

			walk.markStart(walk.parseCommit(first));
			// The walk yields the commits reachable from first but not from the ancestor, which
			// are that side's commits since the split.
			walk.markUninteresting(walk.parseCommit(ancestor));
			Iterator<RevCommit> commits = walk.iterator();

			// All commits feed one shared buffer, which is read once after the walk.
			GitDiff buffer = new GitDiff();
			while (commits.hasNext()) {
				GitTeamProvider.collectCommitChanges(repo, roots, commits.next(),
						buffer, monitor);
			}

			// Added, changed and removed paths are merged into one set, so a path counts whatever
			// kind of change it had.
			out.addAll(Arrays.asList(GitTeamProvider.toPaths(buffer.getAdded())));
			out.addAll(Arrays.asList(GitTeamProvider.toPaths(buffer.getChanged())));
			out.addAll(Arrays.asList(GitTeamProvider.toPaths(buffer.getRemoved())));

			return out;

		} catch (Exception e) {
			throw new TeamException(jetbrains.teamcity.core.Util.createStatus(e));
		} finally {
			walk.release();
		}
	}

	static ObjectId findCommonParent(RevWalk walk, RevCommit first,
			RevCommit second) throws TeamException {
		try {
			if (first == null || second == null) {
				return null;
			}

			// newest first; commits with equal time are ordered by id so distinct commits are kept
			Comparator<RevCommit> comparator = new Comparator<RevCommit>() {
				public int compare(RevCommit o1, RevCommit o2) {
					int diff = o2.getCommitTime() - o1.getCommitTime();
					return diff != 0 ? diff : o1.compareTo(o2);
				}
			};

			TreeSet<RevCommit> firstParents = new TreeSet<RevCommit>(comparator);
			firstParents.add(first);
			// Each set holds the commit itself plus its whole ancestry, ordered newest first.
			collectParents(walk, first, firstParents);

			TreeSet<RevCommit> secondParents = new TreeSet<RevCommit>(
					comparator);
			secondParents.add(second);
			collectParents(walk, second, secondParents);

			// Scanning the second set newest first returns the most recent shared commit. Example:
			// if shared commits M (time 100) and R (time 50) are in both sets, M is found before
			// R. Membership uses the comparator, so it matches on commit time and id.
			for (ObjectId parent : secondParents) {
				if (firstParents.contains(parent)) {
					return parent;
				}
			}
		} catch (IOException e) {
			throw new TeamException(jetbrains.teamcity.core.Util.createStatus(e));
		}
		return null;
	}

	private static void collectParents(RevWalk walk, RevCommit commit,
			Collection<RevCommit> buffer) throws IOException {
		for (RevCommit parent : commit.getParents()) {
			// Each parent is parsed again, so its own parent list is loaded before the recursion
			// reads it.
			parent = walk.parseCommit(parent.getId());
			// Commits already in the buffer are skipped, so shared history is visited once.
			if (!buffer.contains(parent)) {
				buffer.add(parent);
				collectParents(walk, parent, buffer);
			}
		}
	}
}
