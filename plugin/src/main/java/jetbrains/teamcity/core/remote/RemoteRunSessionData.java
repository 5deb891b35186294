/*
 * Holds a session's id and comment. Both are set once in the constructor and returned as given.
 */
package jetbrains.teamcity.core.remote;

public class RemoteRunSessionData implements IRemoteRunSessionData {
	private final String myId;
	private final String myComment;

	public RemoteRunSessionData(String id, String comment) {
		myId = id;
		myComment = comment;
	}

	public String getId() {
		return myId;
	}

	public String getComment() {
		return myComment;
	}
}
