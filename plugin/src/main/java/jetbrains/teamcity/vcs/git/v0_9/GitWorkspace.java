/*
 * Reports Git ref information for Eclipse projects through the EGit repository mapping. getRefSpec
 * returns a two-element array of local ref and remote ref. It tries four sources in order:
 * per-project persistent properties, workspace preferences, detection from the repository's HEAD,
 * and finally a fixed default. The listing methods collect local or remote ref names per project,
 * and the no-argument forms merge them across every project in the workspace.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.git.IGitWorkspace;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.jetbrains.annotations.NotNull;

public class GitWorkspace implements IGitWorkspace {

  /**
   * Only read by the static initializer, which logs it once when the class loads.
   */
  static private volatile String versionMarker = "origin"; //$NON-NLS-1$

  static {
    // Debug console messages
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs/detail",
        String.format("Git 0.9+ marker exists: '%s'", versionMarker));//$NON-NLS-1$
  }

  /**
   * Gets the Git repository associated with given Eclipse project
   *
   * @param project Eclipse project
   * @return Git repository or null
   */
  public static Repository getRepository(final IProject project) {
    // Returns null when the project has no Git data or no mapping, so every caller has to handle a
    // missing repository.
    GitProjectData gpd = GitProjectData.get(project);
    if (gpd != null) {
      RepositoryMapping rpm = gpd.getRepositoryMapping(project);
      if (rpm != null) {
        return rpm.getRepository();
      }
    }
    return null;
  }

  private static boolean useWorkspaceSettings() {
    return Activator.getDefault().getPreferenceStore()
    .getBoolean("jetbrains.teamcity.vcs.git.enable.refs.props");
  }

  @NotNull
  public String[] getRefSpec(final IProject prj) {
    // Keeps the symbolic name, so for a symbolic HEAD the local ref comes back as HEAD rather than
    // the branch it targets.
    return getRefSpec(prj, true);
  }

  @NotNull
  public String[] getRefSpec(final IProject prj, final boolean keepHead) {

    // Fetched before the settings checks; only the HEAD detection below uses it.
    Repository repo = getRepository(prj);

    // Stage 1.
    try {
      // Firstly we check whether project preferences pane was used
      if (useProjectSettings(prj)) {
        String prjLocalRef = prj.getPersistentProperty(Constants.ProjectProps.GIT_LOCAL_REF_KEY);
        String prjRemoteRef = prj.getPersistentProperty(Constants.ProjectProps.GIT_REMOTE_REF_KEY);
        // If project settings are enabled but either property is missing, control skips the
        // workspace branch entirely because it is an else-if, and goes straight to HEAD detection.
        if (prjLocalRef != null && prjRemoteRef != null) {
          return new String[] { prjLocalRef, prjRemoteRef };
        }
      // Otherwise we check whether workspace preferences pane was used
      } else if (useWorkspaceSettings()) {
        String workspaceLocalRef = Activator.getDefault().getPreferenceStore().getString("jetbrains.teamcity.vcs.git.localref");
        String workspaceRemoteRef = Activator.getDefault().getPreferenceStore().getString("jetbrains.teamcity.vcs.git.remoteref");
        // Both values must be non-null, otherwise detection continues from HEAD.
        if (workspaceLocalRef != null && workspaceRemoteRef != null) {
          return new String[] { workspaceLocalRef, workspaceRemoteRef };
        }
      }

      // Automatic detection based on "HEAD"
      if (repo != null && repo.getRefDatabase() != null) {

        // Search "HEAD"
        Ref checkedOutHeadRef = repo.getRef("HEAD"); //$NON-NLS-1$
        if (checkedOutHeadRef != null) {

          // A symbolic HEAD points at a branch, for example refs/heads/master, and that target
          // name is what gets matched against remote branches.
          if (checkedOutHeadRef.isSymbolic()) {
            // 01. Usual case. Previous HEAD is symbolic ref.

            // Requires fully qualified ref: e.g. "refs/heads/master"
            String localBranchName = getBranchName(checkedOutHeadRef.getTarget().getName());

            // Search reference for remote tracking branch. if any just use
            // it!

            for (Map.Entry<String, Ref> refsEntry : repo.getRefDatabase().getRefs("refs/remotes/").entrySet()) {
              // Only the origin prefix is stripped, so refs/remotes/upstream/master stays at full
              // length and never equals a local short name.
              String remoteBranchName = getBranchName(refsEntry.getValue().getName());

              // The first remote branch in map iteration order with the same short name wins.
              // Example: local refs/heads/master matches refs/remotes/origin/master, and with
              // keepHead true the result is HEAD and refs/remotes/origin/master.
              if (localBranchName.equals(remoteBranchName))
                if (keepHead)
                  return new String[] { checkedOutHeadRef.getName(), refsEntry.getValue().getName() };
                else
                  return new String[] { checkedOutHeadRef.getTarget().getName(), refsEntry.getValue().getName() };
            }
          } else {
            // 02. Previous HEAD is a commit or sha reference: look for a
            // remote ref pointing to the same commit
            for (Map.Entry<String, Ref> refsEntry : repo.getRefDatabase().getRefs("refs/remotes/").entrySet()) {
              // For a detached HEAD, a remote ref is picked only when it points at exactly the
              // same commit.
              if (refsEntry.getValue().getObjectId().equals(checkedOutHeadRef.getObjectId()))
                return new String[] { checkedOutHeadRef.getName(), refsEntry.getValue().getName() };
            }
          }

          // Reached when HEAD exists but no remote branch matched by name or by commit.
          return new String[] { checkedOutHeadRef.getName(), REMOTES_ORIGIN_MASTER_DEFAULT };
        }
      }
    } catch (Exception e) {
      // Any failure while reading properties or refs is logged, and the method then returns the
      // Stage 2 default instead of throwing.
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }

    // Stage 2.  Return default if nothing was found
    Debug.getInstance().log("jetbrains.teamcity.core/debug/vcs", String.format("Could not detect RefSpec for '%s'. Return default one", prj));
    return new String[] { "HEAD", REMOTES_ORIGIN_MASTER_DEFAULT };
  }

  private static String getBranchName(@NotNull final String fullpath) {
    if (fullpath.startsWith("refs/heads/")) {
      // Example: refs/heads/feature/x becomes feature/x.
      return fullpath.substring("refs/heads/".length(), fullpath.length());
    }
    if (fullpath.startsWith("refs/remotes/origin/")) {
      return fullpath.substring("refs/remotes/origin/".length(), fullpath.length());
    }
    // Names under neither prefix are returned unchanged.
    return fullpath;
  }

  private static boolean useProjectSettings(IProject prj) {
    try {
      // Both the general project-properties flag and the refs flag must parse as true; a missing
      // property parses as false.
      if (!Boolean.parseBoolean(prj.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_PROJECT_PROPS)))
        return false;
      if (!Boolean.parseBoolean(prj.getPersistentProperty(Constants.ProjectProps.GIT_ENABLE_REFS_SETTINGS)))
        return false;
      return true;
    } catch (CoreException e) {
      // A failure reading either property is treated as disabled, which lets the caller fall back
      // to workspace settings.
      return false;
    }
  }

  @NotNull
  public String[] getAllLocalRefs() {
    HashSet<String> all = new HashSet<String>();
    // Covers every project in the workspace, including those without Git, which still contribute
    // HEAD.
    for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      all.addAll(Arrays.asList(getAllLocalRefs(prj)));
    }
    // Because the HashSet drops duplicates, a ref name shared by several projects appears once, in
    // no defined order.
    return all.toArray(new String[all.size()]);
  }

  @NotNull
  public String[] getAllRemoteRefs() {
    HashSet<String> all = new HashSet<String>();
    for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      all.addAll(Arrays.asList(getAllRemoteRefs(prj)));
    }
    return all.toArray(new String[all.size()]);
  }

  @NotNull
  public String[] getAllLocalRefs(final IProject prj) {
    HashSet<String> refs = new HashSet<String>();

    // HEAD is always in the result, even with no repository or after an exception.
    refs.add("HEAD");

    try {
      Repository repo = getRepository(prj);

      if (repo == null || repo.getRefDatabase() == null) {
        return refs.toArray(new String[refs.size()]);
      }

      for (Map.Entry<String, Ref> refsEntry : repo.getRefDatabase().getRefs("refs/heads/").entrySet()) {
        // Adds the map keys exactly as the ref database returns them for the refs/heads/ prefix.
        refs.add(refsEntry.getKey());
      }
    } catch (Exception e) {
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }

    return refs.toArray(new String[refs.size()]);
  }

  @NotNull
  public String[] getAllRemoteRefs(final IProject prj) {
    HashSet<String> refs = new HashSet<String>();
    try {
      Repository repo = getRepository(prj);

      if (repo == null || repo.getRefDatabase() == null) {
        // With no repository this is an empty array, unlike the local list, which always has HEAD.
        return refs.toArray(new String[refs.size()]);
      }

      for (Map.Entry<String, Ref> refsEntry : repo.getRefDatabase().getRefs("refs/remotes/").entrySet()) {
        refs.add(refsEntry.getKey());
      }
    } catch (Exception e) {
      Activator.getDefault().getLog().log(Util.createStatus(e));
    }
    return refs.toArray(new String[refs.size()]);
  }

  public boolean isAvailable() {
    return GitRemoterunProvider.isAvailable();
  }

  private static final String REMOTES_ORIGIN_MASTER_DEFAULT = "remotes/origin/master";

}
