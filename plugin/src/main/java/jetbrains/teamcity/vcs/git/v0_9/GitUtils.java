/*
 * Classifies how one path differs between a TreeWalk's first tree and its other trees, and picks
 * the repository's remote configuration. classifyChange treats tree 0 as the head side and
 * compares it against trees 1 to nTrees-1, checking presence first, then object ids, then file
 * mode bits, and returns at the first test that decides the result.
 */
package jetbrains.teamcity.vcs.git.v0_9;

import java.net.URISyntaxException;
import java.util.List;

import jetbrains.teamcity.vcs.git.GitChangeType;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitUtils {

  @Nullable
  public static RemoteConfig getConfig(@NotNull final Repository repo) throws URISyntaxException {
    // currently only the first one is used
    final List<RemoteConfig> configs = RemoteConfig.getAllRemoteConfigs(repo.getConfig());
    // With several remotes configured, the first entry in the returned list wins; with none,
    // callers get null.
    return configs.isEmpty() ? null : configs.get(0);
  }

  @NotNull
  public static GitChangeType classifyChange(final int nTrees, @NotNull final TreeWalk tw) {
    final FileMode headMode = tw.getFileMode(0);
    // Head side absent: if any other tree also lacks the path it counts as UNCHANGED, and only
    // absence in all others makes it DELETED; with nTrees of 1 the loop is skipped and the result
    // is DELETED.
    if (FileMode.MISSING.equals(headMode)) {
      for (int i = 1; i < nTrees; i++) {
        if (FileMode.MISSING.equals(tw.getFileMode(i)))
          return GitChangeType.UNCHANGED;
      }
      return GitChangeType.DELETED;
    } else {
      // ADDED needs the path to be missing from every non-head tree, so a single present tree
      // cancels it.
      boolean fileAdded = true;
      for (int i = 1; i < nTrees; i++) {
        if (!FileMode.MISSING.equals(tw.getFileMode(i))) {
          fileAdded = false;
          break;
        }
      }
      if (fileAdded) return GitChangeType.ADDED;

      // check modifications
      boolean fileModified = true;
      for (int i = 1; i < nTrees; i++) {
        // MODIFIED means no other tree holds the same object id; one identical blob is enough to
        // fall through to the mode check.
        if (tw.idEqual(0, i)) {
          fileModified = false;
          break;
        }
      }
      if (fileModified) return GitChangeType.MODIFIED;

      final int headModeBits = headMode.getBits();
      boolean fileModeModified = true;
      for (int i = 1; i < nTrees; i++) {
        final FileMode modefile = tw.getFileMode(i);
        final int modebits = modefile.getBits();
        // Example: head mode bits match tree 2 but not tree 1, so the loop stops at tree 2 and the
        // path is UNCHANGED.
        if (modebits == headModeBits) {
          fileModeModified = false;
          break;
        }
      }
      if (fileModeModified) return GitChangeType.FILE_MODE_CHANGED;
      return GitChangeType.UNCHANGED;
    }
  }

}
