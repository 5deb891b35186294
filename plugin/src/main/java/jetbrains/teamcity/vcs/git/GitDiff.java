package jetbrains.teamcity.vcs.git;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The files that commits add, change and remove.
 */
public class GitDiff {
	private final Collection<GitDiffEntry> myAdded = new ArrayList<GitDiffEntry>();
	private final Collection<GitDiffEntry> myChanged = new ArrayList<GitDiffEntry>();
	private final Collection<GitDiffEntry> myRemoved = new ArrayList<GitDiffEntry>();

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
