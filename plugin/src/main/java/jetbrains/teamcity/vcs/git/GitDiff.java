package jetbrains.teamcity.vcs.git;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The files that commits add, change and remove. Each file stands once in each collection, with
 * the revision that was added first: the newest commit, as the commits are walked newest first.
 */
public class GitDiff {
	private final Collection<GitDiffEntry> myAdded = new LinkedHashSet<GitDiffEntry>();
	private final Collection<GitDiffEntry> myChanged = new LinkedHashSet<GitDiffEntry>();
	private final Collection<GitDiffEntry> myRemoved = new LinkedHashSet<GitDiffEntry>();

	public Collection<GitDiffEntry> getAdded() {
		return myAdded;
	}

	public Collection<GitDiffEntry> getChanged() {
		return myChanged;
	}

	public Collection<GitDiffEntry> getRemoved() {
		return myRemoved;
	}

	@Override
	public String toString() {
		return String.format("added: %s\nchanged: %s\nremoved: %s", myAdded, myChanged, myRemoved); //$NON-NLS-1$
	}
}
