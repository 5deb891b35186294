package jetbrains.teamcity.vcs;

/**
 * A resource's sync state with the revision and the remote id that a remote run sends.
 */
public interface ITCSyncInfo {
	String getRemoteID();

	String getRevision();
}
