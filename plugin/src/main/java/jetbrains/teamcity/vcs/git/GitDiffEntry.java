/*
 * Pairs a file's absolute path with a revision. Equality and hashing use only the path, so in a
 * set the first entry added for a path stays and later revisions of that path are dropped.
 */
package jetbrains.teamcity.vcs.git;

/**
 * A file of a commit: its absolute path and the commit id.
 */
public class GitDiffEntry {
	private final String myAbsolutePath;
	private final String myRevision;

	public GitDiffEntry(String absolutePath, String revision) {
		myAbsolutePath = absolutePath;
		myRevision = revision;
	}

	public String getAbsolutePath() {
		return myAbsolutePath;
	}

	public String getRevision() {
		return myRevision;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GitDiffEntry && myAbsolutePath.equals(((GitDiffEntry) obj).myAbsolutePath);
	}

	@Override
	public int hashCode() {
		return myAbsolutePath.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s@%s", myAbsolutePath, myRevision); //$NON-NLS-1$
	}
}
