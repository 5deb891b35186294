/*
 * Reports the Git commits of one Eclipse project that are not yet pushed as outgoing Team sync
 * info, serves file content at a given revision, and pushes a prepared commit for a remote run.
 * The constructor registers a workspace listener that schedules a subscriber refresh on real
 * project changes, and dispose removes it. getDiff asks the workspace for the ref pair, walks the
 * commits reachable from the first ref but not from the second, and merges each commit's added,
 * changed and removed paths into one GitDiff; tree and status turn that diff into SyncInfo
 * objects. prepareContext stores the refs, remote URL and commit in the remote-run context under
 * repository-qualified keys, and commit reads them back, fetches, pushes and maps the push result
 * to a status.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.util.StringUtil;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.git.GitChangeType;
import jetbrains.teamcity.vcs.git.GitDiff;
import jetbrains.teamcity.vcs.git.GitDiffEntry;
import jetbrains.teamcity.vcs.git.ITCTeamProvider;
import jetbrains.teamcity.vcs.git.Messages;
import jetbrains.teamcity.vcs.git.TreeFilterUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.egit.core.EclipseGitProgressTransformer;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.NotIgnoredFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitTeamProvider implements ITCTeamProvider, IResourceChangeListener {

	/**
	 * Local names of the four context keys; the constructor qualifies each with the repository
	 * directory, so providers for different repositories write separate context entries.
	 */
	private static final String LOCAL_REF_KEY = "localRef";
	private static final String REMOTE_REF_KEY = "remoteRef";
	private static final String URI_KEY = "targetUri";
	private static final String LAST_COMMIT_KEY = "lastCommit";
	/**
	 * Two-way comparator that reports every pair as different; it is handed to each BaseSyncInfo,
	 * whose kind comes from the constructor argument rather than from a comparison.
	 */
	private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {

		public boolean compare(IResource local, IResourceVariant remote) {
			return false;
		}

		public boolean compare(IResourceVariant base, IResourceVariant remote) {
			return false;
		}

		public boolean isThreeWay() {
			return false;
		}

	};
	private final QualifiedName myUriKey;
	private final QualifiedName myRemoteRefKey;
	private final QualifiedName myLocalRefKey;
	private final QualifiedName myLastCommitKey;
	private final Repository myGitRepo;
	private final IProject myProject;
    private final GitWorkspace myWorkspace;

	/**
	 * Registers this instance as a workspace listener, so dispose must be called to unregister it
	 * when the provider is no longer used.
	 */
	public GitTeamProvider(final IProject project, final Repository gitRepo) {
		myWorkspace = new GitWorkspace();
		myProject = project;
		myGitRepo = gitRepo;
		// The qualifier is the prefix plus the repository metadata directory, e.g. a directory of
		// /work/app/.git gives the qualifier jetbrains.teamcity.core-/work/app/.git for all four
		// keys.
		final String localName = myGitRepo.getDirectory().toString();
		myUriKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), URI_KEY);
		myRemoteRefKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), REMOTE_REF_KEY);
		myLocalRefKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), LOCAL_REF_KEY);
		myLastCommitKey = new QualifiedName(String.format("%s-%s", "jetbrains.teamcity.core", localName), LAST_COMMIT_KEY);

		// listen for modification events
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	/**
	 * IResourceChangeListener implementation. Notifies the synchronizer when a project is modified.
	 */
	public void resourceChanged(final IResourceChangeEvent event) {
		// Some resource change events carry no delta, and they can't affect this project.
		if (event.getDelta() != null) {
			// findMember returns null when the event does not touch this project, so unrelated
			// projects never trigger a refresh.
			final IResourceDelta delta = event.getDelta().findMember(myProject.getFullPath());
			if (delta != null && isChanged(delta)) {
				// only synchronize when our team project is changed, not only its sync info.
				GitSubscriber.getInstance().getRefreshSchedule().schedule();
			}
		}
	}

	/**
	 * @return whether more than sync info changed: a refresh changes the sync info
	 */
	private static boolean isChanged(final IResourceDelta delta) {
		// Any kind other than CHANGED, or any flag besides SYNC, is a real change; e.g. flags
		// CONTENT|SYNC leave CONTENT after masking, so this returns true, while SYNC alone gives
		// zero and falls through.
		if (delta.getKind() != IResourceDelta.CHANGED || (delta.getFlags() & ~IResourceDelta.SYNC) != 0) {
			return true;
		}
		// A parent whose own delta is SYNC-only can still have children with content changes, so
		// each child is checked recursively.
		for (final IResourceDelta child : delta.getAffectedChildren()) {
			if (isChanged(child)) {
				return true;
			}
		}
		return false;
	}

	public Repository getGitRepo() {
		return myGitRepo;
	}

	public IProject getProject() {
		return myProject;
	}

	/**
	 * Computes one diff for the folder and splits it into three outgoing kinds; every entry is
	 * outgoing because the diff holds only commits not yet on the remote ref.
	 */
	public SyncInfoTree tree(@NotNull final IContainer folder, final int depth, @NotNull final IProgressMonitor monitor)
			throws TeamException {
		final SyncInfoTree out = new SyncInfoTree();
		try {
			final GitDiff diff = getDiff(new IResource[] { folder }, monitor);

			// Input is batched between beginInput and endInput; endInput sits in finally so the
			// batch is closed even when the diff fails.
			out.beginInput();

			final File rFolder = myGitRepo.getDirectory().getParentFile().getAbsoluteFile();
			// Filesystem location of the folder; fillInfoTree drops diff entries whose path does
			// not start with it.
			final File fFolder = Util.getLocation(folder).toFile();

			fillInfoTree(rFolder, fFolder, out, SyncInfo.OUTGOING | SyncInfo.ADDITION, diff.getAdded(), monitor);
			fillInfoTree(rFolder, fFolder, out, SyncInfo.OUTGOING | SyncInfo.CHANGE, diff.getChanged(), monitor);
			fillInfoTree(rFolder, fFolder, out, SyncInfo.OUTGOING | SyncInfo.DELETION, diff.getRemoved(), monitor);

		} catch (final Exception e) {
			throw new TeamException(Util.createStatus(e));
		} finally {
			out.endInput(monitor);
		}
		return out;
	}

	/**
	 * Reports the state of one file from the same unpushed diff; the first non-empty category wins
	 * in the order added, changed, removed.
	 */
	public SyncInfo status(@NotNull final IFile file, @NotNull final IProgressMonitor monitor) throws TeamException {
		try {
			final GitDiff diff = getDiff(new IResource[] { file }, monitor);
			final boolean added = !diff.getAdded().isEmpty();
			final boolean changed = !diff.getChanged().isEmpty();
			final boolean removed = !diff.getRemoved().isEmpty();

			String revision;
			int kind;
            // E.g. a file added in one unpushed commit and edited in a later one appears in both
            // lists and is reported as an addition with the revision of the first added entry.
            if (added) {
				revision = diff.getAdded().iterator().next().getRevision();
				kind = SyncInfo.OUTGOING | SyncInfo.ADDITION;
			} else if (changed) {
				revision = diff.getChanged().iterator().next().getRevision();
				kind = SyncInfo.OUTGOING | SyncInfo.CHANGE;
			} else if (removed) {
				revision = diff.getRemoved().iterator().next().getRevision();
				kind = SyncInfo.OUTGOING | SyncInfo.DELETION;
			} else {
				// No unpushed commit touches the file, so it is in sync and carries the
				// placeholder revision.
				revision = "empty";
				kind = SyncInfo.IN_SYNC;
			}
			return new BaseSyncInfo(file, kind, revision, getGUID(file));
		} catch (final Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	/**
	 * Uses the second element of the project's ref spec, the same ref getDiff excludes, as the
	 * revision whose content is read.
	 */
	public InputStream fetchRemoteContent(final IResource resource) throws TeamException {
		try {
			final String[] specArr = myWorkspace.getRefSpec(resource.getProject(), false);
			return fetchBlobContent(resource, specArr[1]);
		} catch (final CoreException e) {
			throw new TeamException(e.getStatus());
		}
	}

    @SuppressWarnings("UnusedDeclaration")
	public InputStream fetchLocalContent(final IResource resource, final String revision) throws TeamException {
		return fetchBlobContent(resource, revision);
	}

	/**
	 * The working tree iterator is added first, so NotIgnoredFilter refers to it by that index and
	 * paths ignored by Git are skipped; the path filter limits the walk to the given path.
	 */
	private TreeWalk initializeTreeWalk(final Repository repo, final String path) throws CorruptObjectException {
		final TreeWalk tw = new TreeWalk(repo);
		tw.reset();
		final int ignoreNth = tw.addTree(new FileTreeIterator(repo));
		final TreeFilter pathFilter = PathFilter.create(path);
		final TreeFilter ignoreFilter = new NotIgnoredFilter(ignoreNth);
		tw.setFilter(AndTreeFilter.create(pathFilter, ignoreFilter));
		return tw;
	}

	/**
	 * Resolves the revision, maps the resource to its repository-relative path through EGit, and
	 * walks the working tree next to that commit's tree to find the blob. When the revision does
	 * not resolve, the resource is not mapped, it is not a file, or the commit lacks it, the local
	 * file content is returned instead, and a missing resource gives an empty stream.
	 */
	private InputStream fetchBlobContent(final IResource resource, final String revisionId) throws TeamException {
		final Debug.TimestampMarker fetchMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
				"fetchBlobContent");

		try {
			final ObjectId commitObjId = myGitRepo.resolve(revisionId);
			if (commitObjId != null) {
				final GitProjectData gpd = GitProjectData.get(resource.getProject());
				if (gpd != null) {
					final RepositoryMapping rm = gpd.getRepositoryMapping(resource);
					if (rm != null) {
						final String repoRelativePath = rm.getRepoRelativePath(resource);

						final TreeWalk tw = initializeTreeWalk(myGitRepo, repoRelativePath);

						final RevWalk walk = new RevWalk(myGitRepo);
						walk.setTreeFilter(AndTreeFilter.create(TreeFilter.ANY_DIFF,
								PathFilter.create(repoRelativePath)));
						try {
							final RevCommit revCommit = walk.parseCommit(commitObjId);

							// The commit tree is added after the working tree, so nth is its index
							// within the walk.
							final int nth = tw.addTree(revCommit.getTree());

							if (resource.getType() == IResource.FILE) {
								// Recursive mode lets next descend through directories to the file
								// entry itself instead of stopping at its parent folder.
								tw.setRecursive(true);
								// A zero id at nth means the path exists in the working tree but
								// not in that commit, so the code falls back to the local file.
								if (tw.next() && !tw.getObjectId(nth).equals(ObjectId.zeroId())) {
									final ObjectLoader reader = myGitRepo.open(tw.getObjectId(nth), org.eclipse.jgit.lib.Constants.OBJ_BLOB);
									return new ByteArrayInputStream(reader.getBytes());
								}
							}
						} finally {
							// Both walks are released in finally, on the early return as well as
							// on the fallback path.
							walk.release();
							tw.release();
						}
					}
				}
			}
			// fall back to the local file content
			if (resource.exists() && (resource instanceof IFile)) {
				// The caller receives an open file stream and is responsible for closing it.
				return new FileInputStream(resource.getLocation().toFile());
			}
			return new ByteArrayInputStream(new byte[0]);
		} catch (final IOException e) {
			throw new TeamException(Util.createStatus(e));
		} finally {
			// The timing marker is reported in finally, so failed fetches are timed too.
			fetchMarker.report("");
		}
	}

    public void dispose() {
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }
	/**
	 * Appends the paths a commit changed relative to all of its parents to out and returns the
	 * same object, labelling each entry with that commit's id. Only roots that EGit maps to a
	 * repository add a path filter.
	 */
	static GitDiff collectCommitChanges(Repository repo, IResource[] roots, RevCommit revCommit,
										GitDiff out, IProgressMonitor monitor) throws CoreException {
		try {
			final TreeWalk tw = new TreeWalk(repo);
			tw.setRecursive(true);
			final ArrayList<TreeFilter> filters = new ArrayList<TreeFilter>();
			for (final IResource root : roots) {
				final GitProjectData gpd = GitProjectData.get(root.getProject());
				if (gpd != null) {
					final RepositoryMapping rm = gpd.getRepositoryMapping(root);
					if (rm != null) {
						final String repoRelativePath = rm.getRepoRelativePath(root);
						// An empty repository-relative path means the root is the repository root
						// itself, which needs no path restriction.
						if (!StringUtil.isEmptyOrSpaces(repoRelativePath)) {
							filters.add(PathFilter.create(repoRelativePath));
						}
					}
				}
			}
			// With at least one path, only entries that differ between the trees and lie under one
			// of the roots are visited; without any, every path is walked and unchanged ones are
			// skipped below.
			if (!filters.isEmpty()) {
				tw.setFilter(TreeFilterUtil.createAndFilter(new TreeFilter[] {
						TreeFilter.ANY_DIFF, TreeFilterUtil.createOrFilter(filters)
				}));
			}

			// Tree 0 is the commit and trees 1..n are its parents; this order is what
			// classifyChange receives through nTrees and the walk.
			tw.reset();
			tw.addTree(revCommit.getTree().getId());
			final RevCommit[] parentCommits = revCommit.getParents();
			// E.g. an ordinary commit has one parent, so nTrees is 2, a merge with two parents
			// gives 3, and a root commit gives 1.
			final int nTrees = parentCommits.length + 1; // count in current
			for (final RevCommit commit : parentCommits) {
				tw.addTree(commit.getTree().getId());
			}

			while (tw.next()) {

				final String path = tw.getPathString();
				final String workspacePath = Util.toNativePath(String.format("%s/%s",
						FileUtil.normalizeSeparator(repo.getWorkTree().getAbsolutePath()), path));
				final GitChangeType changeType = GitUtils.classifyChange(nTrees, tw);

				switch (changeType) {
				case UNCHANGED:
					continue;
				case ADDED:
					out.getAdded().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
					break;
				case DELETED:
					out.getRemoved().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
					break;
				case MODIFIED:
					out.getChanged().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
					break;
				// A change of file mode alone is reported as a change, like a content edit.
				case FILE_MODE_CHANGED:
					out.getChanged().add(new GitDiffEntry(workspacePath, revCommit.getId().name()));
					break;
				default:
					throw new IllegalStateException("Unknown change type");
				}
			}
			tw.release();
			return out;
		} catch (final Exception e) {
			throw new CoreException(Util.createStatus(e));
		}
	}

	/**
	 * Builds the outgoing diff for the given resources from every commit reachable from spec[0]
	 * but not from spec[1], using this provider's project for the ref spec. Entries accumulate
	 * across commits, so one path can appear several times and in several categories.
	 */
	GitDiff getDiff(final IResource[] resources, final IProgressMonitor monitor) throws CoreException {
		final GitDiff out = new GitDiff();

		final String[] spec = myWorkspace.getRefSpec(myProject , false);
		// get list of maybe actual commits
        final RevWalk changes = getInterestingChanges(myGitRepo, spec[0] , spec[1]);

		// A null walk means one of the refs does not resolve, and the diff is then returned empty.
		if (changes != null) {
			for (final RevCommit commit : changes) {
				collectCommitChanges(myGitRepo, resources, commit, out, monitor);

				Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail",
						String.format("Found non-pushed commit: %s %s\n%s",
								commit.getCommitterIdent(), commit.getShortMessage(),out.toString()));
			}
			// The walk is released only after all commits have been visited.
			changes.release();
		}
		return out;
	}


    /**
     * Walks from headRef with originRef as the uninteresting end.
     */
    static RevWalk getInterestingChanges(final Repository repo,
                                         final String headRef,
                                         final String originRef) throws CoreException {
        return getInterestingChanges(repo, null, headRef, originRef);
    }

    static RevWalk getInterestingChanges(final Repository repo,
                                         @Nullable final AnyObjectId lastInterestingId,
                                         final String headRef,
                                         final String originRef) throws CoreException {
        // The given id replaces originRef as the uninteresting end, while the walk still starts at
        // headRef.
        return getInterestingChanges(repo, null, lastInterestingId, headRef, originRef);
    }

	/**
	 * Get interesting commits via walk through commits from HEAD to ORIGIN and exclude commits from RemoteRef to LocalRef.
	 * RemoteRef - last actual revision in repo on spot of last pull or fetch.
	 * LocalRef - last revision in repo
	 * Intersection between these refs is not pushed yet
	 *
	 * @param repo - repository
	 * @param headRef - remote ref, resolved as remote.[NAME].push OR remote.[NAME].fetch - a.k.a. LocalRef
	 * @param originRef - local ref, resolved as remote.[NAME].fetch - a.k.a. RemoteRef
	 */
    static RevWalk getInterestingChanges(final Repository repo,
                                         @Nullable final AnyObjectId start,
                                         @Nullable final AnyObjectId finish,
                                         final String headRef,
                                         final String originRef) throws CoreException {
        // Both refs must resolve even when explicit start and finish ids replace them, otherwise
        // null is returned and no walk is created.
        try {
            final ObjectId headId = repo.resolve(headRef);
            final ObjectId originId = repo.resolve(originRef);
            if (headId == null || originId == null) {
                return null;
            }

            final RevWalk walk = new RevWalk(repo);
            final RevCommit finishCommit;
            if (finish == null){
                finishCommit = walk.parseCommit(originId);
            } else {
                finishCommit = walk.parseCommit(finish);
            }

            walk.reset();

            final RevCommit startCommit;
            if ( start == null){
                startCommit = walk.parseCommit(headId);
            } else {
                startCommit = walk.parseCommit(start);
            }

            if (startCommit  == null){
                return null;
            }

            // Iterating the returned walk yields commits reachable from the start but not from the
            // finish; e.g. with origin at C1 and head at C3 over C2, it yields C3 and C2. The
            // caller must release the walk.
            walk.markStart(startCommit);
            if (finishCommit != null) {
                walk.markUninteresting(finishCommit);
            }

            return walk;
        } catch (final IOException e) {
            throw new CoreException(Util.createStatus(e));
        }
    }

	/**
	 * Adds one SyncInfo of the given kind for each entry under the folder that maps to a workspace
	 * resource not marked as ignored by Team. Entries outside the folder or without a resource are
	 * only logged.
	 */
	private SyncInfoTree fillInfoTree(final File repoLocation, final File folder, final SyncInfoTree result,
			final int kind, final Collection<GitDiffEntry> collection, final IProgressMonitor monitor)
			throws CoreException {
		for (final GitDiffEntry entry : collection) {
			final File file = new File(entry.getAbsolutePath());
			if (file.getAbsolutePath().startsWith(folder.getAbsolutePath())) {
				final IResource[] files = Util.findFiles(new String[] { file.getPath() }, monitor);
				if (files.length > 0 && !Team.isIgnoredHint(files[0])) {
					result.add(new BaseSyncInfo(files[0], kind, entry.getRevision(), getGUID(files[0])));
				} else {
					Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not find resource for %s", file));
				}
			} else {
				Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail", String.format("%s is not under %s", file, folder));
			}
		}
		return result;
	}

	String getGUID(final IResource file) {
		final GitProjectData projectData = GitProjectData.get(file.getProject());
		if (projectData == null) {
			// it is possible and usual case when project is not Git
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("GitProjectData not found for %s", file));
			return null;
		}
		final RepositoryMapping mapping = projectData.getRepositoryMapping(file);
		if (mapping == null) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("RepositoryMapping not found for %s", file));
			return null;
		}
		final String relativePath = mapping.getRepoRelativePath(file);
		final Repository repo = mapping.getRepository();
		try {
			// The base commit is the second element of the ref spec, the remote side that unpushed
			// commits are measured against.
			final ObjectId baseCommit = repo.resolve(myWorkspace.getRefSpec(file.getProject(), false)[1]);
			if (baseCommit == null) {
				return null;
			}
			return String.format("jetbrains.git://%s||%s", baseCommit.getName(), relativePath);
		} catch (final Exception e) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Unexpected error for %s:\n%s", file, e));
			// fail silently
			return null;
		}
	}

	/**
	 * Inner class, because every instance uses the enclosing provider's comparator; the revision
	 * and identifier are kept in a RemoteResource rather than in Team resource variants.
	 */
	class BaseSyncInfo extends SyncInfo implements ITCSyncInfo {

		private final int myKind;
		private final RemoteResource myRemoteResource;

		public BaseSyncInfo(final IResource local, final int kind, final String revision, final String guid) {
			// Base and remote variants are null; remote data is served from myRemoteResource
			// instead.
			super(local, null, null, myComparator);
			myKind = kind;
			myRemoteResource = new RemoteResource(local, revision, guid);
		}

		@Override
		public int getKind() {
			return myKind;
		}


		// CommitSet2Changelist
		public String getChangelist() {
			// Every change is placed in the same fixed changelist name.
			return "<Default>";
		}

		public RemoteResource getRemoteResource() {
			return myRemoteResource;
		}

		public boolean isCopied() {
			return false;
		}

        public URI getLocalURI(){
			return getRemoteResource().getLocalURI();
		}

        public String getRemoteID() {
            return getRemoteResource().getRemoteID();
        }

		public String getRevision() {
			return getRemoteResource().getRevision();
		}

		public Date getRevisionDate(final IProgressMonitor monitor) {
			// TODO, fetch revision date async.
			return null;
		}

	}

	/**
	 * Fetches with a forced refspec built as +localRef:remoteRef, e.g.
	 * +refs/heads/master:refs/remotes/origin/master, so the remote ref is overwritten even when
	 * the update is not a fast-forward. Configuration from GitUtils.getConfig is applied only when
	 * it is present.
	 */
	private FetchResult fetch(final String targetUri, final Repository repo, final String localRef,
			final String remoteRef, final IProgressMonitor monitor) throws TeamException {
		try {
			final EclipseGitProgressTransformer gitSubMonitor = new EclipseGitProgressTransformer(monitor);

			final RefSpec refSpec = new RefSpec(String.format("+%s:%s", localRef, remoteRef));

			final Transport transport = Transport.open(repo, targetUri);
			final RemoteConfig config = GitUtils.getConfig(repo);
			if (config != null)
				transport.applyConfig(config);
			transport.setDryRun(false);
			return transport.fetch(gitSubMonitor, Collections.singletonList(refSpec));
		} catch (final Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	/**
	 * Process {@link org.eclipse.jgit.transport.RemoteRefUpdate.Status} to {@link IStatus}
	 *
	 * @param result push result
	 * @return status for commit operation
	 */
	static IStatus processResult(final PushResult result) {
		// add info about pushing
		final MultiStatus out = new MultiStatus("jetbrains.teamcity.core", IStatus.OK,
				Messages.GitTeamProvider_push_multistatus_header, null);
		// process status from push result
		for (final RemoteRefUpdate refUpdate : result.getRemoteUpdates()) {
			final RemoteRefUpdate.Status status = refUpdate.getStatus();
			final String statusMessage;
			// Updates without a message from the remote use the shorter pattern, and the others
			// also include that message.
			if (refUpdate.getMessage() == null) {
				statusMessage = String.format(Messages.GitTeamProvider_push_ok_message_pattern, refUpdate,
						status);
			} else {
				statusMessage = String.format(
						Messages.GitTeamProvider_push_information_message_pattern,
						refUpdate, status, refUpdate.getMessage());
			}
			if (RemoteRefUpdate.Status.OK == status) {
				out.add(Util.createStatus(IStatus.INFO, statusMessage));
			} else if (RemoteRefUpdate.Status.UP_TO_DATE == status) {
				out.add(Util.createStatus(IStatus.WARNING, statusMessage));
			} else {
				out.add(Util.createStatus(IStatus.ERROR, statusMessage));
			}
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", statusMessage);
		}
		return out;
	}

    @SuppressWarnings("ConstantConditions")
	public void aboutToStart(@NotNull final ITCRemoterunContext context, @NotNull final IProgressMonitor monitor)
			throws TeamException {

    }

    /**
     * Performs no checks and reports OK for every context.
     */
    @SuppressWarnings("ConstantConditions")
	public IStatus validate(@NotNull final ITCRemoterunContext context, @NotNull final IProgressMonitor monitor)
			throws TeamException {

		return Status.OK_STATUS;
	}

    /**
     * Needs prepareContext to have filled the same context, since the refs, URL and commit are
     * read back from it. It fetches the remote ref, checks that the local ref resolves, and pushes
     * through CompletePushStrategy.
     */
    @SuppressWarnings("ConstantConditions")
	public IStatus commit(@NotNull final ITCRemoterunContext context, @NotNull final String comment,
			@NotNull final IProgressMonitor monitor) throws TeamException, ITCCommitter.ValidationException {
		try {
			final String localRef = (String) context.get(myLocalRefKey);
			final String remoteRef = (String) context.get(myRemoteRefKey);
			final String uri = (String) context.get(myUriKey);
			final String commitToPush = (String) context.get(myLastCommitKey);

			// The fetch result is not inspected; the call runs for its effect of updating
			// remoteRef before the push.
			fetch(uri, myGitRepo, localRef, remoteRef, monitor);

			final ObjectId lastHeadCommitId = myGitRepo.resolve(localRef);
			// If the local ref still does not resolve after the fetch, there is nothing to push
			// and a CANCEL status is returned instead of an exception.
			if (lastHeadCommitId == null) {
				return Util.createStatus(IStatus.CANCEL,
						Messages.GitTeamProvider_no_commits_at_all_error_message);
			}

			final CompletePushStrategy pushStrategy = new CompletePushStrategy(myGitRepo, localRef,
					remoteRef, uri, commitToPush);
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs",
                    String.format("using %s for pushing", pushStrategy.getClass().getSimpleName()));

			final PushResult pushResult = pushStrategy.push(comment, monitor);

			return processResult(pushResult);
		} catch (final TeamException e) {
			throw e;
		} catch (final ITCCommitter.ValidationException e) {
			throw e;
		} catch (final Exception e) {
			throw new TeamException(Util.createStatus(e));
		}
	}

	/**
	 * Stores the commit's refspec source and destination, the url of the remote named origin and
	 * the commit id under this provider's keys. Any failure is only logged, leaving the keys that
	 * follow it unset.
	 */
	@Deprecated
	public void prepareContext(final ITCRemoterunContext context, final GitCommit latestCommit) {
		final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs",
				String.format("%s.prepare()", this.getClass().getSimpleName()));
		try {
			final String localRef = latestCommit.getRefSpec().getSource();
			final String remoteRef = latestCommit.getRefSpec().getDestination();
			final String uri = latestCommit.getGitRepo().getConfig().getString("remote", "origin",
					"url");

			context.put(myLastCommitKey, latestCommit.id());
			context.put(myLocalRefKey, localRef);
			context.put(myRemoteRefKey, remoteRef);
			context.put(myUriKey, uri);
			Debug.getInstance().log(
					"jetbrains.teamcity.core/debug/vcs",
					String.format(
							"Keep latest commit for push: ObjectId=%s, Source=%s, Destination=%s, UriIsh=%s",
							latestCommit.getCommit().getId(), localRef, remoteRef, uri));

		} catch (final Exception e) {
			Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
		}
		fullMarker.report("");
	}

	/**
	 * Collects the absolute paths of the entries, dropping duplicates when several commits touched
	 * the same path.
	 */
	static String[] toPaths(final Collection<GitDiffEntry> entries) {
		final HashSet<String> out = new HashSet<String>(entries.size());
		for (final GitDiffEntry entry : entries) {
			out.add(entry.getAbsolutePath());
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Merges the paths of all three categories into one set, so a path that was both added and
	 * removed is looked up only once, then resolves them to workspace resources.
	 */
	static IResource[] toResource(final GitDiff diff) throws CoreException {
		final HashSet<String> all = new HashSet<String>();
		all.addAll(Arrays.asList(toPaths(diff.getAdded())));
		all.addAll(Arrays.asList(toPaths(diff.getChanged())));
		all.addAll(Arrays.asList(toPaths(diff.getRemoved())));
		return Util.findFiles(all.toArray(new String[all.size()]), Constants.NULL_PROGRESS_MONITOR);
	}

}
