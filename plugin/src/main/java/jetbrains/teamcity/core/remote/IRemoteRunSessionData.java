package jetbrains.teamcity.core.remote;

/**
 * A remote-run session: its id and the comment of its changes.
 */
public interface IRemoteRunSessionData {
	String getId();

	String getComment();
}
