/*
 * Keeps one Eclipse change set for each Git commit that has not yet been pushed, across the
 * accessible Git projects of the workspace. adjustChangeSets drives everything. getPendingCommits
 * walks each repository once for commits between the project's ref pair. The result is compared
 * with the existing sets: new commits are filled by initCommit and added, and commits no longer
 * pending are removed. initCommit turns a commit's added, changed and removed paths into workspace
 * files through digResources, then into GitCommitDiff entries through wrap, which also adds an
 * entry for every enclosing folder.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.git.GitCommitDiff;
import jetbrains.teamcity.vcs.git.GitDiff;
import jetbrains.teamcity.vcs.git.GitDiffEntry;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.diff.provider.ThreeWayDiff;
import org.eclipse.team.core.mapping.provider.ResourceDiff;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;

public class GitChangeSetManager extends SubscriberChangeSetManager {
	static final String NAME = "Git"; //$NON-NLS-1$

	/**
	 * Supplies the source and destination ref for each project.
	 */
	private final GitWorkspace myGitWorkspace = new GitWorkspace();

	/**
	 * The default change set argument is not stored; getDefaultSet returns null.
	 */
	public GitChangeSetManager(Subscriber subscriber,
			ActiveChangeSet defaultChangeset) {
		super(subscriber);
	}

	/**
	 * Synchronized, so concurrent refreshes run one after another over the same set list.
	 */
	synchronized void adjustChangeSets() {
		Debug.TimestampMarker fullmarker = Debug.getInstance().createMarker(
				"jetbrains.teamcity.core/perfomance/vcs", "Adjust Git ChangeSets"); //$NON-NLS-1$ //$NON-NLS-2$
		IProgressMonitor monitor = new NullProgressMonitor();
		
		final HashSet<ChangeSet> exists = new HashSet<ChangeSet>(Arrays.asList(getSets()));		
		// Membership tests below compare change sets with GitCommit objects, so they depend on the
		// equality defined by the GitCommit base class.
		HashSet<GitCommit> allCommits = new HashSet<GitCommit>(Arrays.asList(getPendingCommits(monitor)));
		HashSet<GitCommit> pushed = new HashSet<GitCommit>();

		// - collect commits that exist in the changesets but are no longer pending
		HashSet<GitCommit> newCommitted = new HashSet<GitCommit>(allCommits);
		// Example: existing sets {A, B} and pending commits {B, C} leave pushed = {A} and
		// newCommitted = {C}, so C is added and A is removed. Every existing set is cast to
		// GitCommit.
		for (ChangeSet existing : exists) {
			if (!allCommits.contains(existing)) {
				pushed.add((GitCommit) existing);
			} else {
				newCommitted.remove(existing);
			}
		}
		
		// add to the changesets if any new commits found
		for (GitCommit newCommit : newCommitted) {
			try {
				// A failure while collecting diffs is logged and the commit is still added,
				// possibly with only part of its files.
				initCommit(newCommit, monitor);
			} catch (CoreException e) {
				Activator.getDefault().getLog().log(e.getStatus());
			}
			add(newCommit);
		}

		// remove pushed commits
		for (GitCommit oldCommit : pushed) {
			remove(oldCommit);
		}
				
		fullmarker.report(String.format("%s added, %s deleted", //$NON-NLS-1$
				newCommitted.size(), pushed.size()));
	}	
	
	private void initCommit(GitCommit commit, IProgressMonitor monitor) throws CoreException {
		// Changes are collected for this single commit over every project in the workspace root.
		GitDiff diff = GitTeamProvider.collectCommitChanges(commit.getGitRepo(), ResourcesPlugin.getWorkspace().getRoot().getProjects(), 
				commit.getCommit(), new GitDiff(), monitor);
		IFile[] added = digResources(diff.getAdded());
		// Each kind is added with OUTGOING plus its own direction flag, and only when at least one
		// file was found.
		if (null != added && added.length > 0) {
			commit.add(SyncInfo.OUTGOING | SyncInfo.ADDITION, wrap(added, commit));
		}

		IFile[] changed = digResources(diff.getChanged());
		if (null != changed && changed.length > 0) {
			commit.add(SyncInfo.OUTGOING | SyncInfo.CHANGE, wrap(changed, commit));
		}

		IFile[] removed = digResources(diff.getRemoved());
		if (null != removed && removed.length > 0) {
			commit.add(SyncInfo.OUTGOING | SyncInfo.DELETION, wrap(removed, commit));
		}
	}

	/**
	 * Collect pending (not yet pushed) commits for all git projects in the workspace.
	 * 
	 * @param monitor
	 * @return Array of the pending {@link GitCommit}s, the array of size 0 otherwise.
	 */
	private GitCommit[] getPendingCommits(IProgressMonitor monitor) {
		ArrayList<GitCommit> allCommits = new ArrayList<GitCommit>();
		Debug.TimestampMarker initMarker = Debug.getInstance().createMarker(
				"jetbrains.teamcity.core/perfomance/vcs", String.format("%s", getName())); //$NON-NLS-1$ //$NON-NLS-2$

		// The map is keyed by work tree, so projects sharing a repository collapse to one entry
		// and the last such project wins; each repository is walked once.
		HashMap<File, Object[]> allRepos = new HashMap<File, Object[]>();
		for (IProject prj : ResourcesPlugin.getWorkspace().getRoot()
				.getProjects()) {
			if (prj.isAccessible()) {
				GitProjectData gpd = GitProjectData.get(prj);
				if (null != gpd) {
					RepositoryMapping grm = gpd.getRepositoryMapping(prj);
					if (null != grm) {
						allRepos.put(grm.getWorkTree(), new Object[] { prj,
								grm.getRepository() });
					}
				}
			}
		}

		int allCommitCount = 0;
		Debug.TimestampMarker commitsMarker = initMarker.createChild();
		for (Object[] store : allRepos.values()) {
			IProject prj = (IProject) store[0];
			Repository repo = (Repository) store[1];

			try {
				// get branch for the project 
				String[] specArr = myGitWorkspace.getRefSpec(prj, false);
				RefSpec spec = new RefSpec(String.format("%s:%s", specArr[0], specArr[1])); //$NON-NLS-1$
				int commitCount = 0;
				// A null walk means nothing is listed for this repository, and its count is
				// reported as zero.
				RevWalk walk = GitTeamProvider.getInterestingChanges(repo, null,
						null, spec.getSource(), spec.getDestination());
				if (null != walk) {
					for (RevCommit commit : walk) {
						++commitCount;
						++allCommitCount;											
						// Each commit keeps its repository and ref spec, so initCommit can later
						// read the repository the commit came from.
						allCommits.add(new GitCommit(this, repo, commit, spec));
					}
					walk.release();
				}
				commitsMarker.report(String.format(
						"%d pending commits for RefSpec('%s') in '%s' found", //$NON-NLS-1$
						commitCount, spec, prj.getName()));				
			} catch (CoreException e) {
				// A failure in one repository is logged and the loop goes on with the next.
				Activator.getDefault().getLog().log(e.getStatus());
			}
		}

		initMarker.report(String.format("Total %s pending commits found", //$NON-NLS-1$
				allCommitCount));
		return allCommits.toArray(new GitCommit[allCommits.size()]);
	}

	private IFile[] digResources(Collection<GitDiffEntry> collection	) throws CoreException {
		HashSet<IFile> out = new HashSet<IFile>();
		
		Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
		for (GitDiffEntry entry : collection) {
			// The native-form path is used only when no workspace file matches.
			IPath path = Path.fromOSString(Util.toNativePath(entry.getAbsolutePath()));


			IFile[] found = Util.findFiles(new String[] { entry
					.getAbsolutePath() }, Constants.NULL_PROGRESS_MONITOR);
			if (found.length > 0) {
				out.addAll(Arrays.asList(found));
			} else {
				// With no match, a file handle is built from the path, so files absent from the
				// workspace, such as removed ones, are still listed.
				IFile file = (IFile) workspace.newResource(path, IResource.FILE);
				out.add(file);
			}
		}
		return out.toArray(new IFile[out.size()]);
	}

	/**
	 * A wrapper for the files, which supports the commit differences
	 * 
	 * @param in
	 *            Array of the {@link IFile}s to wrap
	 * @param commit
	 *            Current {@link GitCommit}
	 * @return Wrapped file array of {@link GitCommitDiff}s
	 * @throws CoreException
	 */
	private IDiff[] wrap(IFile[] in, GitCommit commit) throws CoreException {
		HashSet<IDiff> out = new HashSet<IDiff>(in.length);
		for (IFile file : in) {
			// Only files for which the subscriber currently reports a diff are wrapped; the others
			// are dropped.
			ThreeWayDiff delegate = (ThreeWayDiff) getDiff(file);
			if (null != delegate) {
				IResource parent = file.getParent();
				// Every ancestor folder up to, but not including, the workspace root gets a folder
				// entry tied to the same commit. Example: file /p/src/A.java yields entries for
				// src and for project p, then one for the file.
				while (IResource.ROOT != parent.getType()) {
					ResourceDiff diff = new ResourceDiff(parent,
							7);
					GitCommitDiff folderWrapper = new GitCommitDiff(this,
							new ThreeWayDiff(diff, null), commit);
					out.add(folderWrapper);

					parent = parent.getParent();
				}

				GitCommitDiff wrapper = new GitCommitDiff(this, delegate,
						commit);
				out.add(wrapper);
			}
		}
		return out.toArray(new IDiff[out.size()]);
	}

	@Override
	public ActiveChangeSet getDefaultSet() {
		return null;
	}

	@Override
	protected String getName() {
		return NAME;
	}

	@Override
	protected boolean isSingleSetPerResource() {
		// False lets one file belong to several commit change sets at once.
		return false;
	}

	@Override
	protected void initializeSets() {
		// The initial set list is built by the same reconciliation that refreshes use.
		adjustChangeSets();		
	}

	
	/**
	 * Find commit in the changeset by its commit id
	 * @param commitId
	 * @return 
	 * 		Instance of {@link GitCommit} has the <code>commitId</code>  or <code>null</code>
	 * 	otherwise. 
	 */
	GitCommit find(String commitId) {
		// Linear scan comparing each set's commit id with the given id; every set is cast to
		// GitCommit.
		for (ChangeSet commit : getSets()) {
			if (((GitCommit) commit).id().equals(commitId))
				return (GitCommit) commit;
		}
		return null;
	}
	
	
}
