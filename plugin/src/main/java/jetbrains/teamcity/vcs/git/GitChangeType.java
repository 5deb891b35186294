/*
 * The kinds of change a Git diff can report for a file.
 */
package jetbrains.teamcity.vcs.git;

public enum GitChangeType {
	UNCHANGED, ADDED, DELETED, MODIFIED, FILE_MODE_CHANGED
}
