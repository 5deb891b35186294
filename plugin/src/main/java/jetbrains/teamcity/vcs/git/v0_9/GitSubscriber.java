/*
 * Tracks Eclipse projects mapped to Git repositories as Team synchronization roots, builds remote
 * variant trees from each provider's status, and feeds a remote run by preparing its context and
 * committing through the cached providers. Roots come from a lazy workspace scan and are then kept
 * current by the repository-provider listener and the project open/close callbacks. A single Job
 * refreshes the remote tree over all roots and then reloads the commit change sets; ref changes in
 * a repository, two preference keys and refresh() only schedule that job. collectOutOfSync and
 * prepare read those change sets to decide which files go into a remote run, and the inner classes
 * store each file's sync kind, revision and GUID in the synchronizer's byte store. The root array
 * and the provider cache are shared across threads and are guarded by synchronized methods on this
 * instance.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ProjectStateDispatcher;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.ITCResourceContentProvider;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.core.remote.RemoteRunManager2;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.TCWorkspaceChangeSetManager;
import jetbrains.teamcity.vcs.git.GitCommitResourceMapping;
import jetbrains.teamcity.vcs.git.ITCTeamProvider;
import jetbrains.teamcity.vcs.git.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jgit.events.RefsChangedEvent;
import org.eclipse.jgit.events.RefsChangedListener;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.ITeamStatus;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.TeamStatus;
import org.eclipse.team.core.synchronize.FastSyncInfoFilter;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.CachedResourceVariant;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.core.variants.ThreeWayRemoteTree;
import org.eclipse.team.core.variants.ThreeWaySubscriber;
import org.eclipse.team.core.variants.ThreeWaySynchronizer;
import org.eclipse.team.internal.core.IRepositoryProviderListener;
import org.eclipse.team.internal.core.RepositoryProviderManager;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;
import org.jetbrains.annotations.NotNull;

public class GitSubscriber extends ThreeWaySubscriber implements ITCCommitter, ProjectStateDispatcher.IProjectStateChangedListener, IPropertyChangeListener {

  /**
   * Decides sync state for the three-way synchronizer: a local file counts as unchanged only when
   * a remote variant exists and its stored kind has no OUTGOING bit, and base and remote match
   * when the remote kind has no INCOMING bit.
   */
  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    public boolean compare(IResource local, IResourceVariant base) {
      GitRemoteResource remote = getRemote(local);
      return remote != null && !remote.hasOutgoingChange();
    }

    public boolean compare(IResourceVariant base, IResourceVariant remote) {
      return !((GitRemoteResource)remote).hasIncomingChange();
    }

    public boolean isThreeWay() {
      return true;
    }

    // Reads the variant rebuilt from the byte store; a TeamException is logged and turned into
    // null, which makes the local-to-base comparison report a change.
    private GitRemoteResource getRemote(IResource local) {
      try {
        return (GitRemoteResource)getRemoteTree().getResourceVariant(local);
      } catch (TeamException e) {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
        return null;
      }
    }
  };

  final static String NAME = "Git";
  /**
   * Evaluates to "workspace-sync-Git" and becomes the local name of the synchronizer's
   * QualifiedName, so stored sync bytes are kept under that key.
   */
  private final static String SYNCHRONIZER_ID = String.format("workspace-sync-%s", NAME);
  private static GitSubscriber ourInstance;
  private IResource[] myRoots;
  private IRepositoryProviderListener myProviderListener;

  /**
   * Lazily creates one shared instance under the class lock; dispose() clears it, so the next call
   * builds a fresh subscriber with new listeners.
   */
  public static synchronized GitSubscriber getInstance() {
    if (ourInstance == null) {
      GitProvider.getAllProviderTypeIds();
      ourInstance = new GitSubscriber();
    }
    return ourInstance;
  }

  /**
   * Chains to the private constructor first, so the remote tree and the project-state and
   * preference listeners exist before the provider listener and the refresh job are created here.
   */
  public GitSubscriber() {
    this(new ThreeWaySynchronizer(new QualifiedName("jetbrains.teamcity.core", SYNCHRONIZER_ID)));
    RepositoryProviderManager.getInstance().addListener(myProviderListener = new IRepositoryProviderListener() {
      public void providerMapped(RepositoryProvider provider) {
        final IProject project = provider.getProject();
        SafeRunnable.run(new ISafeRunnable() {
          public void handleException(Throwable exception) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", exception);
          }

          public void run() throws Exception {
            // Only projects for which a Git team provider can be built become roots; calling
            // getTeamProvider also caches that provider and hooks its ref listener.
            ITCTeamProvider teamProvider = getTeamProvider(project);
            if (teamProvider != null) {
              addRoot(project);
            }
          }
        });
      }

      public void providerUnmapped(final IProject project) {
        SafeRunner.run(new ISafeRunnable() {
          public void run() throws Exception {
            removeRoot(project);
          }

          public void handleException(Throwable exception) {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", exception);
          }
        });
      }
    });
    // The refresh job refreshes the remote tree over all roots first and loads commit sets after,
    // so change sets are built from up-to-date sync bytes; any exception becomes the job's error
    // status instead of propagating.
    myRefreshSchedule = new Job(Messages.GitSubscriber_branch_switching_job_title) {
      @Override
      protected IStatus run(IProgressMonitor monitor) {
        Debug.TimestampMarker fullmarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/perfomance/vcs", "Git Refresh Job");
        try {
          getRemoteTree().refresh(roots(), IResource.DEPTH_INFINITE, monitor);
          Debug.TimestampMarker refreshMarker = fullmarker.createChild();
          refreshMarker.report(String.format("%d roots refreshed", roots().length));
          Debug.TimestampMarker loadCommits = fullmarker.createChild();
          getChangeSetManager().initializeSets();
          loadCommits.report("commits loaded");
        } catch (Exception e) {
          return Util.createStatus(e);
        } finally {
          fullmarker.report("");
        }
        return Status.OK_STATUS;
      }

      // Joining the synchronize-operation family lets code that waits on or cancels that family
      // also cover this refresh.
      @Override
      public boolean belongsTo(Object family) {
        return ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family) || super.belongsTo(family);
      }
    };
  }

  private GitSubscriber(ThreeWaySynchronizer synchronizer) {
    super(synchronizer);
    myRemoteTree = new GitRemoteTree(this);
    ProjectStateDispatcher.getInstance().addListener(this);
    Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
  }

  /**
   * Undoes each registration made by the constructors and cancels a pending refresh, then clears
   * the singleton so getInstance() creates a new subscriber.
   */
  public void dispose() {
    Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    ProjectStateDispatcher.getInstance().removeListener(this);
    RepositoryProviderManager.getInstance().removeListener(myProviderListener);
    myRefreshSchedule.cancel();
    ourInstance = null;
  }

  /**
   * Only changes to the local or remote ref preferences trigger a refresh, since they alter which
   * refs the commit walk compares.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if ("jetbrains.teamcity.vcs.git.localref".equals(event.getProperty()) || "jetbrains.teamcity.vcs.git.remoteref".equals(event.getProperty())) {
      myRefreshSchedule.schedule();
    }
  }

  public Job getRefreshSchedule() {
    return myRefreshSchedule;
  }

  private final GitRemoteTree myRemoteTree;

  protected ThreeWayRemoteTree createRemoteTree() {
    return myRemoteTree;
  }

  /**
   * The stored bytes are ignored: the base side always wraps the local resource itself.
   */
  public IResourceVariant getResourceVariant(IResource resource, byte[] bytes) throws TeamException {
    return new GitLocalResource(resource);
  }

  public String getName() {
    return NAME;
  }

  /**
   * Scans the workspace only while the root array is null; if no project has a Git provider it
   * becomes an empty array, so later calls return it without rescanning and further changes come
   * only through addRoot and removeRoot.
   */
  public synchronized IResource[] roots() {
    if (myRoots == null) {
      IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
      for (IProject project : projects) {
        ITCTeamProvider provider = getTeamProvider(project);
        if (provider != null) {
          initRoot(project);
        }
      }
      if (myRoots == null) myRoots = new IResource[0];
    }
    return myRoots;
  }

  /**
   * Keeps one failing project from aborting the whole workspace scan; the failure is logged twice,
   * first as a one-line message and then with the exception.
   */
  private void initRoot(IProject project) {
    try {
      addRoot(project);
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not initialize \"%s\": %s", project, e.getMessage()));
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
    }
  }

  /**
   * Picks the newest commit among those owning the given resources, walks the interesting commits
   * from it between the two configured refs, and adds a sync info for every file touched by a
   * known commit with that commit's change kind; depth is not used. Every failure is logged and
   * recorded as an error on the set rather than thrown, and the input batch is always closed.
   */
  public void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet set, IProgressMonitor monitor) {
    set.beginInput();
    try {
      // find the latest commit containing the resources
      GitCommit[] gitCommits = getCommits(resources);
      GitCommit gitCommit = getLatestCommit(gitCommits);
      if (gitCommit != null) {
        GitTeamProvider gitTeamProvider = getProvider();
        ObjectId rawGitCommitId = gitTeamProvider.getGitRepo().resolve(gitCommit.id());
        if (rawGitCommitId != null) {
          // collect commits and mark out changed resources in the tree
          String[] refSpec = myGitWorkspace.getRefSpec(gitTeamProvider.getProject(), false);
          // refSpec[0] and refSpec[1] are the two ref names from the workspace preferences for
          // this project; the walk is null when no interesting changes can be computed.
          RevWalk walk = GitTeamProvider.getInterestingChanges(gitTeamProvider.getGitRepo(), rawGitCommitId, null, refSpec[0], refSpec[1]);
          if (walk != null) {
            // Visiting in reverse order means a file touched by several commits has its kind set
            // again by each one, and the last visited commit decides the value left on its sync
            // info.
            walk.sort(RevSort.REVERSE);
            for (RevCommit commit : walk) {
              String commitId = commit.name();
              GitCommit changeSet = getChangeSetManager().find(commitId);
              if (changeSet != null) {
                // Expands the commit's resource mapping into concrete resources; folders are
                // skipped because only files carry a per-path change kind.
                GitCommitResourceMapping mapping = (GitCommitResourceMapping)changeSet.getAdapter(ResourceMapping.class);
                for (IResource wrapper : Util.traverse(new ResourceMapping[]{mapping})) {
                  if (IResource.FILE == wrapper.getType()) {
                    GitSyncInfo info = (GitSyncInfo)getSyncInfo(wrapper);
                    if (info != null) {
                      int kind = changeSet.getKind(wrapper.getFullPath());
                      info.setKind(kind);
                      set.add(info);
                    }
                  }
                }
              } else {
                Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get \"%s\" GitCommit", commitId));
              }
            }
            // Released only on the normal path; an exception thrown inside the loop skips this
            // call and goes straight to the catch block.
            walk.release();
          } else {
            Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get RewWalk for \"%s\"", rawGitCommitId));
          }
        } else {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not map commit from \"%s\"", gitCommit.id()));
        }
      } else {
        Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not get latest commit from \"%s\"", Arrays.toString(gitCommits)));
      }
    } catch (Exception e) {
      Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
      set.addError(new TeamStatus(IStatus.ERROR, "jetbrains.teamcity.core", ITeamStatus.RESOURCE_SYNC_INFO_ERROR, String.valueOf(e.getMessage()), e, null));
    } finally {
      set.endInput(monitor);
    }
  }

  /**
   * Collects distinct Git commits through the ActiveChangeSet adapter of each supervised resource;
   * a null or empty argument means all known sets. The HashSet removes duplicates when several
   * resources belong to the same commit, and the result order is unspecified.
   */
  GitCommit[] getCommits(IResource... resources) throws TeamException {
    HashSet<GitCommit> commits = new HashSet<GitCommit>();
    if (resources == null || resources.length == 0) {
      ChangeSet[] allCommits = getChangeSetManager().getSets();
      commits.addAll(CollectionsUtil.convertCollection(Arrays.asList(allCommits), new Converter<GitCommit, ChangeSet>() {
        public GitCommit createFrom( @NotNull ChangeSet source) {
          return (GitCommit) source;
        }
      }));
    } else {
      for (IResource resource : resources) {
        if (isSupervised(resource) && resource != null) {
          ActiveChangeSet tcChangeSet = (ActiveChangeSet)resource.getAdapter(ActiveChangeSet.class);
          if (tcChangeSet != null && tcChangeSet instanceof GitCommit) {
            commits.add((GitCommit)tcChangeSet);
          }
        }
      }
    }
    // Fall back to all known commits when none matched the resources
    if (commits.isEmpty()) {
      // Example: two resources that adapt to no commit leave the set empty, so every known change
      // set is returned and the caller still finds a latest commit.
      ChangeSet[] all = getChangeSetManager().getSets();
      commits.addAll(CollectionsUtil.convertCollection(Arrays.asList(all), new Converter<GitCommit, ChangeSet>() {
        public GitCommit createFrom( @NotNull ChangeSet source) {
          return (GitCommit) source;
        }
      }));
    }
    return commits.toArray(new GitCommit[commits.size()]);
  }

  /**
   * Returns the commit with the strictly latest date; on a tie the first one met wins, commits
   * dated at or before the epoch start are never chosen, and an empty argument gives null.
   * Example: dates of one, five and five seconds after the epoch select the first commit dated at
   * five. Any runtime failure, such as a set that is not a GitCommit, is wrapped in a
   * TeamException.
   */
  GitCommit getLatestCommit(ChangeSet... gitCommits) throws TeamException {
    if (gitCommits.length > 0) {
      try {
        Date newest = new Date(0);
        GitCommit latestCommit = null;
        for (ChangeSet changeSet : gitCommits) {
          GitCommit gitCommit = (GitCommit) changeSet;
          Date when = gitCommit.getDate();
          if (when.after(newest)) {
            newest = when;
          latestCommit = gitCommit; }
        }
        return latestCommit;
      } catch (Exception e) {
        throw new TeamException(Util.createStatus(e));
      }
    }
    return null;
  }

  /**
   * Prefers the remote ID carried by the sync info and falls back to the provider's GUID for the
   * resource when that ID is null or blank.
   */
  public String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor) throws TeamException {
    SyncInfo syncInfo = getSyncInfo(local);
    String remoteId = null;
    if (syncInfo instanceof ITCSyncInfo) {
      remoteId = ((ITCSyncInfo)syncInfo).getRemoteID();
    }
    if (remoteId == null  || remoteId.trim().length() == 0) {
      remoteId = ((GitTeamProvider) getTeamProvider(local.getProject())).getGUID(local);
    }
    return remoteId;
  }

  protected SyncInfo getSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote) throws TeamException {
    return new GitSyncInfo(local, base, remote, myComparator);
  }

  /**
   * Resources and depth are ignored: every call schedules the same full refresh job, and the
   * progress group ties that job's progress to the caller's monitor.
   */
  public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
    myRefreshSchedule.setProgressGroup(monitor, IProgressMonitor.UNKNOWN);
    myRefreshSchedule.schedule();
  }

  /**
   * Caches for providers
   */
  private final HashMap<File, ITCTeamProvider> myProviderCache = new HashMap<File, ITCTeamProvider>();
  private Job myRefreshSchedule;

  /**
   * Providers are cached by Git directory, so several projects in one repository share the
   * provider built for the first of them. A newly built provider gets a refs listener that
   * schedules a refresh for its own repository. An IllegalArgumentException from the constructor
   * is logged and gives null, and since nothing is cached the next call tries again.
   */
  private synchronized ITCTeamProvider getTeamProvider(IProject project) {
    GitProjectData projectData = GitProjectData.get(project);
    if (projectData == null) return null;
    final RepositoryMapping mapping = projectData.getRepositoryMapping(project);
    if (mapping == null) return null;
    File gitDirectory = mapping.getRepository().getDirectory();
    if (myProviderCache.containsKey(gitDirectory)) {
      return myProviderCache.get(gitDirectory);
    } else {
      try {
        GitTeamProvider provider = new GitTeamProvider(project, mapping.getRepository());
        provider.getGitRepo().getListenerList().addRefsChangedListener(new RefsChangedListener() {
          public void onRefsChanged(RefsChangedEvent event) {
            if (mapping.getRepository().equals(event.getRepository())) {
              myRefreshSchedule.schedule();
            }
          }
        });
        myProviderCache.put(gitDirectory, provider);
        return provider;
      } catch (IllegalArgumentException e) {
        String initErrorDescription = String.format(Messages.GitSubscriber_initialization_failed_error_message, getName(), project.getName());
        IStatus initializationStatus = Util.createStatus(initErrorDescription, Collections.singletonList(e));
        Activator.getDefault().getLog().log(initializationStatus);
      }
    }
    return null;
  }

  /**
   * No checks are made here; every context passes.
   */
  public IStatus validate(ITCRemoterunContext context, IProgressMonitor monitor) throws TeamException {
    return Status.OK_STATUS;
  }

  /**
   * Copies the cached providers under the instance lock so commits run without holding it, then
   * commits through each provider with the session comment and collects their statuses. Validation
   * and Team exceptions pass through unchanged, any other exception is wrapped, an ERROR anywhere
   * in the summary is thrown, and otherwise the summary is only logged.
   */
  public void doDelayedCommit(final IRemoteRunSessionData sessionData, final IProgressMonitor monitor) throws ValidationException, TeamException {
    MultiStatus summary = new MultiStatus("jetbrains.teamcity.core", IStatus.OK, Messages.GitSubscriber_delayed_commit_multistatus_title, null);
    try {
      ITCRemoterunContext context = RemoteRunManager2.load(sessionData.getId());
      ArrayList<ITCTeamProvider> providers;
      synchronized (this) {
        providers = new ArrayList<ITCTeamProvider>(myProviderCache.values());
      }
      for (ITCTeamProvider provider : providers) {
        summary.add(provider.commit(context, sessionData.getComment(), monitor));
      }
    } catch (ValidationException e) {
      throw e;
    } catch (TeamException e) {
      throw e;
    } catch (Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
    if (summary.matches(IStatus.ERROR)) throw new TeamException(summary);
    Activator.getDefault().getLog().log(summary);
  }

  public void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException {
  }

  /**
   * Removes every closed project, Git-mapped or not; removing a project that is not a root leaves
   * the array unchanged.
   */
  public void projectClosed(IProject... projects) {
    for (IProject project : projects) {
      removeRoot(project);
    }
  }

  public void projectOpened(IProject... projects) {
    for (IProject project : projects) {
      ITCTeamProvider provider = getTeamProvider(project);
      if (provider != null) {
        addRoot(project);
      }
    }
  }

  /**
   * Builds a new array instead of editing the old one, so arrays already returned by roots() stay
   * unchanged; the HashSet drops duplicates and does not keep the previous order.
   */
  protected synchronized void addRoot(IProject project) {
    if (myRoots == null) myRoots = new IResource[0];
    HashSet<IResource> out = new HashSet<IResource>(myRoots.length + 1);
    out.addAll(Arrays.asList(myRoots));
    out.add(project);
    myRoots = out.toArray(new IResource[out.size()]);
  }

  /**
   * A null root array stays null here, so a later roots() call still performs the full workspace
   * scan.
   */
  protected synchronized void removeRoot(IProject project) {
    if (myRoots != null) {
      HashSet<IResource> out = new HashSet<IResource>(myRoots.length);
      out.addAll(Arrays.asList(myRoots));
      out.remove(project);
      myRoots = out.toArray(new IResource[out.size()]);
    }
  }

  private final GitWorkspace myGitWorkspace = new GitWorkspace();

  /**
   * Swaps each supervised entry in the chosen changes for sync infos derived from Git commits,
   * then lets the provider fill the remote run context from the newest commit of those resources.
   * It does nothing when nothing is chosen or no provider is cached, and the first error recorded
   * by collectOutOfSync is rethrown as a TeamException.
   */
  public void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException {
    // Skip when nothing is chosen or no project is associated with git
    final GitTeamProvider provider = getProvider();
    final IResource[] chosen = changes.getResources();
    if (chosen == null || chosen.length == 0 || provider == null) return;
    changes.beginInput();
    try {
      HashSet<IResource> gitedResources = new HashSet<IResource>();
      // Supervised entries are removed first so the commit walk can add them back with
      // commit-based kinds; unsupervised entries stay as they were.
      for (SyncInfo info : changes.getSyncInfos()) {
        IResource local = info.getLocal();
        if (isSupervised(info.getLocal())) {
          changes.remove(local);
          gitedResources.add(local);
        }
      }
      if (!gitedResources.isEmpty()) {
        IResource[] array = gitedResources.toArray(new IResource[gitedResources.size()]);
        // Runs nested inside this method's beginInput, so the removals and additions reach
        // listeners as one batch when endInput is called.
        collectOutOfSync(array, IResource.DEPTH_INFINITE, changes, monitor);
        if (changes.getErrors().length != 0) throw new TeamException(changes.getErrors()[0]);
        if (!changes.isEmpty()) {
          GitCommit latestCommit = getLatestCommit(getCommits(array));
          provider.prepareContext(context, latestCommit);
        }
      }
    } finally {
      changes.endInput(monitor);
    }
  }

  /**
   * Returns the first cached provider in HashMap iteration order; with more than one repository
   * cached, which one comes back is not defined by insertion order.
   */
  public synchronized GitTeamProvider getProvider() {
    return myProviderCache.isEmpty() ? null :
              (GitTeamProvider) myProviderCache.values().iterator().next();
  }

  @Override
  public String toString() {
    return getName();
  }

  // CACHE for commits
  private GitChangeSetManager myManager;

  /**
   * Finds the first GitChangeSetManager among the workspace change-set managers and keeps it; if
   * none is registered yet it stays null and the search runs again on the next call.
   */
  private GitChangeSetManager getChangeSetManager() {
    if (myManager == null) {
      TCWorkspaceChangeSetManager wsChangeSetManager = Activator.getDefault().getProvider().getChangeSetManager();
      for (ActiveChangeSetManager manager : wsChangeSetManager.managers()) {
        if (manager instanceof GitChangeSetManager) {
          myManager = (GitChangeSetManager)manager;
          break;
        }
      }
    }
    return myManager;
  }

  /**
   * Remote variant whose sync bytes hold the change kind in bytes 0 to 7, a 40-byte revision in
   * bytes 8 to 47, and the GUID with '/' written as '!' in the remaining bytes.
   */
  class GitRemoteResource extends GitLocalResource {

    private int kind = 0;
    public GitRemoteResource(IResource resource, byte[] bytes) {
      super(resource);
      // Input shorter than 48 bytes, including null and the empty array used for new folders,
      // keeps kind 0 and empty revision and GUID. Example: 51 bytes give a 40-byte revision and a
      // GUID of 51 - 8 - 40 = 3 bytes.
      if (bytes != null && bytes.length >= 48) {
        kind = (int) Util.getLong(bytes, 0);
        byte[] revisionBuffer = new byte[40];
        System.arraycopy(bytes, 8, revisionBuffer, 0, revisionBuffer.length);
        myRevision = new String(revisionBuffer);
        byte[] guidBuffer = new byte[bytes.length - 8 - revisionBuffer.length];
        System.arraycopy(bytes, 8 + revisionBuffer.length, guidBuffer, 0, guidBuffer.length);
        myGUID = decode(new String(guidBuffer));
      }
    }

    public GitRemoteResource(IResource resource, int kind, String revision, String guid) {
      super(resource);
      this.kind = kind;
      myRevision = revision;
      myGUID = guid;
    }

    @Override
    public String getContentIdentifier() {
      return Messages.GitSubscriber_diff_editor_remote_content_id;
    }

    /**
     * Writes the layout read by the byte constructor; the revision must be exactly 40 bytes long
     * for it to be read back from the same offsets.
     */
    @Override
    public byte[] asBytes() {
      byte[] guid = encode(myGUID).getBytes();
      byte[] revision = myRevision.getBytes();
      byte[] buffer = Util.putLong(new byte[8 + revision.length + guid.length], 0, kind);
      System.arraycopy(revision, 0, buffer, 8, revision.length);
      System.arraycopy(guid, 0, buffer, 8 + revision.length, guid.length);
      return buffer;
    }

    private String encode(String guid) {
      return guid.replace("/", "!");
    }

    private String decode(String string) {
      return string.replace("!", "/");
    }

    private String myGUID = "", myRevision = "";

    /**
     * Tests the OUTGOING bit of the kind taken from the provider status, which the comparator uses
     * for the local-to-base check.
     */
    public boolean hasOutgoingChange() {
      return (kind & SyncInfo.OUTGOING) != 0;
    }

    public boolean hasIncomingChange() {
      return (kind & SyncInfo.INCOMING) != 0;
    }

    public String getGUID() {
      return myGUID;
    }

    public String getRevision() {
      return myRevision;
    }

  }

  /**
   * Folder variant whose children live only in memory: createVariantTree adds them, while one
   * rebuilt from stored bytes starts with no members.
   */
  class GitRemoteFolder extends GitRemoteResource {

    private final HashSet<GitRemoteResource> members = new HashSet<GitRemoteResource>();

    public GitRemoteFolder(IResource resource) {
      super(resource, new byte[0]);
    }

    public GitRemoteFolder(IResource resource, byte[] bytes) {
      super(resource, bytes);
    }

    public GitRemoteResource[] members() {
      return members.toArray(new GitRemoteResource[members.size()]);
    }

    public void add(GitRemoteResource member) {
      members.add(member);
    }
  }

  /**
   * Variant for the local side whose contents are fetched from the project's Git provider and
   * cached under the plugin id and the resource's file-system location.
   */
  class GitLocalResource extends CachedResourceVariant {

    private final boolean isContainer;
    private final IResource myResource;

    public GitLocalResource(IResource resource) {
      this.isContainer = resource instanceof IContainer;
      this.myResource = resource;
    }

    @Override
    protected void fetchContents(IProgressMonitor monitor) throws TeamException {
      ITCTeamProvider provider = getTeamProvider(myResource.getProject());
      if (provider != null) {
        InputStream remoteContent = ((GitTeamProvider)provider).fetchRemoteContent(myResource);
        setContents(remoteContent, monitor);
      }
    }

    protected String getCacheId() {
      return "jetbrains.teamcity.core";
    }

    protected String getCachePath() {
      return myResource.getLocation().toPortableString();
    }

    public byte[] asBytes() {
      return String.format("Local: %s", getCachePath()).getBytes();
    }

    /**
     * Shows the second configured ref name in parentheses when the project has a Git provider,
     * otherwise "origin".
     */
    public String getContentIdentifier() {
      ITCTeamProvider provider = getTeamProvider(myResource.getProject());
      if (provider != null) {
        return String.format("(%s)", myGitWorkspace.getRefSpec(myResource.getProject(), false)[1]);
      } else {
        return "origin";
      }
    }

    public String getName() {
      return myResource.getName();
    }

    public boolean isContainer() {
      return isContainer;
    }

    public IResource getResource() {
      return myResource;
    }
  }

  class GitRemoteTree extends ThreeWayRemoteTree {

    public GitRemoteTree(GitSubscriber subscriber) {
      super(subscriber);
    }

    @Override
    protected IResourceVariant[] fetchMembers(IResourceVariant variant, IProgressMonitor progress) throws TeamException {
      if (variant instanceof GitRemoteFolder) {
        return ((GitRemoteFolder)variant).members();
      } else {
        return new IResourceVariant[0];
      }
    }

    /**
     * Files get one variant from the provider's status; containers get a whole variant tree built
     * from the provider's sync tree. Null is returned for unsupervised resources, projects without
     * a provider, or a missing tree.
     */
    protected IResourceVariant fetchVariant(IResource resource, int depth, IProgressMonitor monitor) throws TeamException {
      if (!(resource instanceof IContainer)) {
        ITCTeamProvider provider = getTeamProvider(resource.getProject());
        if (isSupervised(resource) && provider != null) {
          SyncInfo info = provider.status((IFile)resource, monitor);
          return new GitRemoteResource(resource, info.getKind(), getRevision(info), getGUID(info));
        }
      } else {
        ITCTeamProvider provider = getTeamProvider(resource.getProject());
        if (isSupervised(resource) && provider != null) {
          SyncInfoTree tree = provider.tree((IContainer) resource, depth, monitor);
          if (tree != null) {
            adjustTree((IContainer) resource, tree, monitor);
            return createVariantTree((IContainer) resource, tree);
          }
        }
      }
      return null;
    }

    /**
     * Adds an IN_SYNC placeholder for every folder between a changed file and the root that has no
     * node of its own. createVariantTree descends one level at a time, so without these
     * placeholders files below such folders would be left out. Example: with root P and only
     * P/a/b/f.txt in the tree, nodes for P/a/b and P/a are added and P is not.
     */
    private void adjustTree(final IContainer root, SyncInfoTree tree, IProgressMonitor monitor) {
      tree.beginInput();
      try {
        SyncInfo[] folderNodes = tree.getNodes(new FastSyncInfoFilter() {
          public boolean select(SyncInfo info) {
            return info.getLocal() instanceof IContainer;
          }
        });
        HashSet<IResource> folders = new HashSet<IResource>(Arrays.asList(Util.getResources(folderNodes)));

        SyncInfo[] filesNodes = tree.getNodes(new FastSyncInfoFilter() {
          @Override
          public boolean select(SyncInfo info) {
            return info.getLocal().getType() == IResource.FILE;
          }
        });
        for (SyncInfo info : filesNodes) {
          IResource file = info.getLocal();
          IContainer parent = file.getParent();
          while(!root.equals(parent) && parent != null) {
            if (!folders.contains(parent)) {
              folders.add(parent);
              // add virtual node to keep an eye on folder outgoing changes
              tree.add(new DummySyncInfo(parent, SyncInfo.IN_SYNC));
            }
            parent = parent.getParent();
          }
        }
      } finally {
        tree.endInput(monitor);
      }
    }

    /**
     * Turns the sync tree into nested variants: DEPTH_ONE returns the container's own info
     * together with its direct children, so the container itself is skipped, files become leaf
     * variants and folders recurse.
     */
    private IResourceVariant createVariantTree(IContainer resource, SyncInfoTree tree) {
      GitRemoteFolder gitFolder = new GitRemoteFolder(resource);
      SyncInfo[] children = tree.getSyncInfos(resource, IResource.DEPTH_ONE);
      for (SyncInfo child : children) {
        IResource local = child.getLocal();
        if (!resource.equals(local)) {
          GitRemoteResource gitMember;
          if (local instanceof IFile) {
            gitMember = new GitRemoteResource(local, child.getKind(), getRevision(child), getGUID(child));
          } else {
            gitMember = (GitRemoteResource) createVariantTree((IContainer) local, tree);
          }
          gitFolder.add(gitMember);
        }
      }
      return gitFolder;
    }

    /**
     * Returns an empty string instead of null so asBytes can always encode the value.
     */
    private String getGUID(SyncInfo child) {
      if (child instanceof ITCSyncInfo) {
        String remoteID = ((ITCSyncInfo) child).getRemoteID();
        if (remoteID != null) {
          return remoteID;
        }
      }
      return "";
    }

    private String getRevision(SyncInfo child) {
      if (child instanceof ITCSyncInfo) {
        String revision = ((ITCSyncInfo) child).getRevision();
        if (revision != null) {
          return revision;
        }
      }
      return "";
    }

    /**
     * Rebuilds variants from the synchronizer's byte store instead of asking the provider; a
     * resource with no stored bytes gets default values.
     */
    @Override
    public IResourceVariant getResourceVariant(IResource resource) throws TeamException {
      byte[] remoteBytes = getByteStore().getBytes(resource);
      if (resource instanceof IContainer) {
        return new GitRemoteFolder(resource, remoteBytes);
      } else {
        return new GitRemoteResource(resource, remoteBytes);
      }
    }

  }

  /**
   * Loads a file's content at a given revision once, in the constructor, and serves it from memory
   * afterwards.
   */
  class GitCommitContentProvider implements  ITCResourceContentProvider {

    private byte[] myBytes;
    private Exception myError;
    private final IResource myResource;
    private final String myRevision;

    GitCommitContentProvider(IResource resource, String revision) {
      Assert.isNotNull(resource);
      myResource = resource;
      myRevision = revision;
      load();
    }

    private void load() {
      // Only files are loaded; for other resource types the byte buffer stays null.
      if (IResource.FILE == getType()) {
        ITCTeamProvider provider = getTeamProvider(myResource.getProject());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
          InputStream stream = new BufferedInputStream(((GitTeamProvider)provider).fetchLocalContent(myResource, myRevision));
          try {
            int c;
            while( (c = stream.read()) != -1 ) {
              buffer.write(c);
            }
          } finally {
            stream.close();
          }
        } catch (Exception e) {
          Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", e);
          myError = e;
        }
        myBytes = buffer.toByteArray();
      }
    }

    /**
     * Each call returns a new stream over the same loaded bytes, so the content can be read many
     * times.
     */
    public InputStream getContent() throws CoreException {
      if (myError != null) throw new CoreException(Util.createStatus(myError));
      return new ByteArrayInputStream(myBytes);
    }

    @NotNull
    public String getContentId() {
      return String.format("%s:%s", Util.getLocation(myResource).toFile().getAbsolutePath(), myRevision);
    }

    public int getType() {
      return myResource.getType();
    }

    public long length() {
      return myBytes.length;
    }
  }

  /**
   * Sync info that always reports the kind given at construction, with no base or remote variant;
   * adjustTree uses it for folder placeholders.
   */
  class DummySyncInfo extends SyncInfo {

    private final int myKind;

    public DummySyncInfo(IResource local, int kind) {
      super(local, null, null, myComparator);
      myKind = kind;
    }

    @Override
    public int getKind() {
      return myKind;
    }

  }

  /**
   * Sync info whose kind, GUID and revision come from the remote Git variant; collectOutOfSync may
   * later overwrite the kind with a commit's change kind, and it also serves the file's content at
   * its revision as an adapter.
   */
  class GitSyncInfo extends SyncInfo implements ITCSyncInfo, ITCResourceContentProvider {

    @Override
    public Object getAdapter(Class adapter) {
      if (ITCResourceContentProvider.class == adapter) {
        return this;
      }
      return super.getAdapter(adapter);
    }

    public GitSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote, IResourceVariantComparator comparator) {
      super(local, base, remote, comparator);
      if (remote instanceof GitRemoteResource) {
        myGUID = ((GitRemoteResource)remote).getGUID();
        myRevision = ((GitRemoteResource)remote).getRevision();
        myKind = ((GitRemoteResource)remote).kind;
      }
      // When the resource belongs to a Git commit, that commit's id replaces the revision from the
      // variant, so content and remote resource refer to the commit.
      GitCommit gitCommit = (GitCommit) local.getAdapter(ActiveChangeSet.class);
      if (gitCommit != null) {
        myRevision = gitCommit.id();
      }
    }

    @Override
    public int getKind() {
      return myKind;
    }

    void setKind(int kind) {
      myKind = kind;
    }

    private String myGUID, myRevision;

    public String getChangelist() {
      return "<Default>";
    }

    public URI getLocalURI() {
      return getRemoteResource().getLocalURI();
    }

    public String getRemoteID() {
      return getRemoteResource().getRemoteID();
    }

    public String getRevision() {
      return getRemoteResource().getRevision();
    }

    public Date getRevisionDate(IProgressMonitor monitor) {
      return null;
    }

    private int myKind;

    private RemoteResource myRemoteResource;

    /**
     * Created on first use from the revision and GUID set in the constructor, and reused
     * afterwards.
     */
    public RemoteResource getRemoteResource() {
      if (myRemoteResource == null) {
        myRemoteResource = new RemoteResource(getLocal(), myRevision, myGUID);
      }
      return myRemoteResource;
    }

    public boolean isCopied() {
      return false;
    }

    public InputStream getContent() throws CoreException {
      return getContentProvider().getContent();
    }

    @NotNull
    public String getContentId() {
      return getContentProvider().getContentId();
    }

    public int getType() {
      return getContentProvider().getType();
    }

    public long length() {
      return getContentProvider().length();
    }

    /**
     * Created lazily because its constructor reads the whole file content at once.
     */
    GitCommitContentProvider getContentProvider() {
      if (myContentProvider == null) {
          myContentProvider = new GitCommitContentProvider(getLocal(), myRevision);
      }
      return myContentProvider;
    }
    private GitCommitContentProvider myContentProvider;
  }

}
